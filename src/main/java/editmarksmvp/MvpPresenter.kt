package editmarksmvp

import co.valmera.app.data.model.base.TestBaseModel

/** The presenter of the marks editor: the test shown, its times for display, the students' marks page by page. */
interface MvpPresenter<V> {
    fun attachView(view: V)
    fun detachView()
    fun setTest(test: TestBaseModel)
    fun getTest(): TestBaseModel
    fun formatTime(time: String?): String
    fun loadMarks(first: Boolean, batchTestId: Int, query: Any?, firstPage: Boolean, onlineTestType: Int)
    fun isLoading(): Boolean
    fun hasMoreData(): Boolean
}
