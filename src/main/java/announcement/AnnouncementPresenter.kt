package announcement

import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.splash.OrgSettingsResponse

/** Who may change an announcement, its details line, and its edit and delete calls. */
interface AnnouncementPresenter<V : AnnouncementView> {
    fun onAttach(view: V)
    fun onDetach()
    fun isTutor(): Boolean
    fun isBatchOwner(ownerId: Int): Boolean
    fun getOrgSettings(): OrgSettingsResponse.OrgSettings?
    fun getCurrentUser(): UserBaseModel
    fun formatAnnouncementDetails(time: String?, tutorName: String?): String
    fun deleteAnnouncement(id: Int)
    fun editAnnouncement(courseId: Int, id: Int, message: String, attachments: ArrayList<Attachment>?)
}
