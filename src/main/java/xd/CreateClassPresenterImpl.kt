/*
 * Keeps the add-a-class screen's selections in memory and reaches the server through the
 * DataManager. initBatchDetails loads the subject and faculty lists by batch code, and the setters
 * store the screen's picks. createClass turns those picks into a JSON body and posts it for the
 * batch id it is given. Each call is subscribed on the io scheduler, observed on the ui scheduler
 * and held in one CompositeDisposable. onDetach clears that CompositeDisposable along with the
 * view, so late answers reach no screen.
 */
package xd

import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.data.model.days.DayV2
import co.valmera.app.utils.AppConstants
import com.google.gson.Gson
import com.google.gson.JsonObject
import data.DataManager
import helpers.ActivityUtils
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * [CreateClassPresenter] over the server: the batch's subjects and faculties (the owner pre-selected as
 * faculty), and the class sent to the batch's timetable. A failed call is shown as an error.
 */
class CreateClassPresenterImpl<V : CreateClassView>(
    private val dataManager: DataManager,
    private val scheduler: SchedulerProvider
) : CreateClassPresenter<V> {

    /**
     * Null before onAttach and after onDetach; callbacks reach the view through safe calls, so
     * they are skipped then.
     */
    private var view: V? = null
    private val disposables = CompositeDisposable()
    private val gson = Gson()
    private var batchId = -1
    private var subjects = ArrayList<NameId>()
    private var faculties = ArrayList<NameId>()
    private var selectedSubject: NameId? = null
    private var selectedFaculty: NameId? = null
    private var startTime: String? = null
    private var endTime: String? = null

    override fun onAttach(view: V) {
        this.view = view
    }

    override fun onDetach() {
        disposables.clear()
        view = null
    }

    override fun setBatchId(id: Int) {
        batchId = id
    }

    override fun initBatchDetails(batchCode: String?, ownerUid: Int, ownerName: String) {
        if (batchCode == null) return
        // The answer's subjects and faculties arrays are parsed by Gson into new NameId lists,
        // replacing the earlier ones.
        disposables.add(dataManager.fetchClassOptions(batchCode).subscribeOn(scheduler.io()).observeOn(scheduler.ui()).subscribe({
            subjects = gson.fromJson(it.get("subjects"), Array<NameId>::class.java).toCollection(ArrayList())
            faculties = gson.fromJson(it.get("faculties"), Array<NameId>::class.java).toCollection(ArrayList())
            // A faculty picked before the answer arrives is kept; otherwise the first faculty
            // matching ownerUid by id, or ownerName by name, is chosen, e.g. owner 301 matches a
            // faculty with id 301 whatever its name; no match leaves it null.
            if (selectedFaculty == null) selectedFaculty = faculties.firstOrNull { f -> f.id == ownerUid || f.name == ownerName }
            // onListEmpty fires only when both lists are empty; the two update callbacks follow
            // either way.
            if (subjects.isEmpty() && faculties.isEmpty()) view?.onListEmpty()
            view?.onSubjectUpdated()
            view?.onFacultyUpdated()
        }, { showError(it) }))
    }

    override fun isOneTimeClassEnabled(): Boolean = true

    override fun getSubjectList(): ArrayList<NameId> = subjects

    override fun setSubjectList(l: ArrayList<NameId>) {
        subjects = l
    }

    override fun getSelectedSubject(): NameId? = selectedSubject

    override fun setSelectedSubject(n: NameId?) {
        selectedSubject = n
    }

    override fun getFacultyList(): ArrayList<NameId> = faculties

    override fun setFacultyList(l: ArrayList<NameId>) {
        faculties = l
    }

    override fun getSelectedFaculty(): NameId? = selectedFaculty

    override fun setSelectedFaculty(n: NameId?) {
        selectedFaculty = n
    }

    override fun setStartTime(t: String) {
        startTime = t
    }

    override fun setEndTime(t: String) {
        endTime = t
    }

    /** The times are shown as "hh:mm aa". */
    override fun isEndTimeAfterStartTime(): Boolean {
        val format = SimpleDateFormat("hh:mm aa", Locale.US)
        // A missing time returns false, and parse throws ParseException on text not in the format;
        // equal times such as 09:00 AM and 09:00 AM also give false.
        val start = startTime?.let { format.parse(it) } ?: return false
        val end = endTime?.let { format.parse(it) } ?: return false
        return end.after(start)
    }

    override fun createClass(days: ArrayList<DayV2>?, batchId: Int, timing: Timing?) {
        val body = JsonObject()
        // The faculty id goes both inside the serialized timing and at the top level; a null
        // selection is written as JSON null, and without a timing only days and the two ids are
        // sent.
        if (timing != null) body.add("timing", gson.toJsonTree(timing).asJsonObject.apply { addProperty("facultyId", selectedFaculty?.id) })
        days?.let { body.add("days", gson.toJsonTree(it)) }
        body.addProperty("subjectId", selectedSubject?.id)
        body.addProperty("facultyId", selectedFaculty?.id)
        disposables.add(dataManager.createClass(batchId, body).subscribeOn(scheduler.io()).observeOn(scheduler.ui())
            .subscribe({ view?.onClassCreated() }, { showError(it) }))
    }

    override fun isTutorLoggedIn(): Boolean =
        dataManager.isLoggedIn() && dataManager.getCurrentUserType() == AppConstants.UserRole.TUTOR.value

    override fun getCurrentUser(): UserBaseModel = dataManager.getCurrentUser()

    override fun getDataManager(): DataManager = dataManager

    /**
     * The server's message reaches the screen only when the view is a BaseActivity; a failure that
     * is not a RetrofitException passes null to onError.
     */
    private fun showError(e: Throwable) {
        ActivityUtils.logException(e)
        (view as? co.valmera.app.ui.base.BaseActivity)?.onError((e as? co.valmera.app.data.network.retrofit.RetrofitException)?.getErrorMessage())
    }
}
