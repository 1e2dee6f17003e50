package mvp

import co.valmera.app.data.model.freeresources.FolderDetailModel

/** The folder screen as its presenter sees it. */
interface FolderDetailView {
    fun onFolderDetailFetched(folderDetail: FolderDetailModel.FolderDetail)
    fun onAttachmentsUpdated()
    fun onFolderUpdated()
    fun onFolderDeleted()
    fun hideLoading()
}
