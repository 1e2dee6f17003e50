/*
 * Declares what the add-a-class screen asks of its presenter. The screen attaches and detaches its
 * view and loads a batch's subject and faculty options. It keeps the chosen subject, faculty,
 * start time and end time, checks that the end is after the start, and submits the class. The
 * presenter holds the selections, so they must be set before createClass reads them.
 */
package xd

import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.data.model.days.DayV2
import data.DataManager

/** Adds a weekly or one-time class to a batch's timetable. */
interface CreateClassPresenter<V : CreateClassView> {
    fun onAttach(view: V)
    fun onDetach()
    fun setBatchId(id: Int)
    fun initBatchDetails(batchCode: String?, ownerUid: Int, ownerName: String)
    fun isOneTimeClassEnabled(): Boolean
    fun getSubjectList(): ArrayList<NameId>
    fun setSubjectList(l: ArrayList<NameId>)
    fun getSelectedSubject(): NameId?
    fun setSelectedSubject(n: NameId?)
    fun getFacultyList(): ArrayList<NameId>
    fun setFacultyList(l: ArrayList<NameId>)
    fun getSelectedFaculty(): NameId?
    fun setSelectedFaculty(n: NameId?)
    fun setStartTime(t: String)
    fun setEndTime(t: String)
    fun isEndTimeAfterStartTime(): Boolean
    fun createClass(days: ArrayList<DayV2>?, batchId: Int, timing: Timing?)
    fun isTutorLoggedIn(): Boolean
    fun getCurrentUser(): UserBaseModel
    fun getDataManager(): DataManager
}
