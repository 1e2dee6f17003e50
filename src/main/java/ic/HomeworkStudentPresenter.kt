package ic

/** Lists students page by page to pick for a homework (a batch's) or to approve (a homework's submitted ones), and approves. */
interface HomeworkStudentPresenter<V> {
    fun onAttach(view: V)
    fun onDetach()
    fun fetchHomeworkStudents(homeworkId: Int, refresh: Boolean, query: String?)
    fun fetchBatchStudents(batchCode: String, refresh: Boolean, query: String?)
    fun isLoading(): Boolean
    fun hasMoreData(): Boolean
    fun approveStudents(homeworkId: Int, selected: ArrayList<Int>, unselected: ArrayList<Int>, allSelected: Boolean, sendSms: Int)
}
