/*
 * Declares what the folder screen asks of its presenter: attaching and detaching, loading and
 * deleting a folder, adding or removing attachments, role checks, and access to the data manager.
 */
package mvp

import co.valmera.app.data.model.notices.history.Attachment
import data.DataManager

/** The presenter of one folder's attachments. */
interface FolderDetailPresenter<V> {
    fun onAttach(view: V)
    fun onDetach()
    fun setFolderId(id: Int)
    fun fetchFolderDetail(id: Int)
    fun deleteFolder(id: Int)
    fun addAttachment(folderId: Int, attachment: Attachment)
    fun removeAttachment(folderId: Int, attachment: Attachment)
    fun isTutor(): Boolean
    fun canManageResources(): Boolean
    fun getDataManager(): DataManager
    fun getPermissionEnums(vararg permissions: String): Array<String>
}
