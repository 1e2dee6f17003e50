package homeworkdetail

import co.valmera.app.data.model.notices.history.Attachment
import data.DataManager

/** Loads a homework for the signed-in student (or a parent's child) and sends the student's answers. */
interface HomeworkDetailPresenter<V> {
    fun onAttach(view: V)
    fun onDetach()
    fun fetchHomeworkDetail(homeworkId: Int)
    fun isParent(): Boolean
    fun submitAssignment(homeworkId: Int, attachments: ArrayList<Attachment>)
    fun resubmitAssignment(homeworkId: Int, attachments: ArrayList<Attachment>, deletedAttachments: ArrayList<Attachment>)
    fun getMimeType(path: String?): String?
    fun getDataManager(): DataManager
    fun getVoiceMemoStatus(): Int
    fun getPermissions(vararg permissions: String): Array<String>
}
