/*
 * Fetches the students of a batch or course through the data manager on the io scheduler and
 * reports to whichever StudentsView is attached, on the ui scheduler. setSource and setSearchText
 * only store values that the next loadStudents reads, so they must be called first; otherwise the
 * batch and course ids stay -1. Callbacks go through the nullable view, so results arriving after
 * a detach are dropped, and onDetach also clears every pending request.
 */
package co.valmera.app.ui.tutor.batchdetails.students

import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** [StudentsPresenter] over the server. */
class BatchStudentsPresenter(private val dataManager: DataManager, private val scheduler: SchedulerProvider) : StudentsPresenter {

    private var view: StudentsView? = null
    private val disposables = CompositeDisposable()
    private var batchId = -1
    private var courseId = -1
    private var searchText: String? = null

    override fun onAttach(view: StudentsView) {
        this.view = view
    }

    override fun onDetach() {
        view = null
        disposables.clear()
    }

    override fun setSource(batchId: Int, courseId: Int) {
        this.batchId = batchId
        this.courseId = courseId
    }

    override fun setSearchText(text: String?) {
        searchText = text
    }

    override fun loadStudents(requestType: String) {
        disposables.add(dataManager.fetchStudents(batchId, courseId, requestType, searchText)
            .subscribeOn(scheduler.io()).observeOn(scheduler.ui())
            .subscribe({ data ->
                val students: ArrayList<StudentBaseModel> =
                    Gson().fromJson(data.get("students"), object : TypeToken<ArrayList<StudentBaseModel>>() {}.type)
                view?.showStudents(students, data.get("totalCount").asInt)
            }, { view?.showError((it as? RetrofitException)?.getErrorMessage() ?: it.message) }))
    }

    override fun acceptAllRequests() {
        disposables.add(dataManager.acceptAllRequests(batchId).subscribeOn(scheduler.io()).observeOn(scheduler.ui())
            .subscribe({ view?.onRequestsAccepted(it.message) },
                { view?.showError((it as? RetrofitException)?.getErrorMessage() ?: it.message) }))
    }
}
