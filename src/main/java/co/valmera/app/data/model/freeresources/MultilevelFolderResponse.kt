package co.valmera.app.data.model.freeresources

import co.valmera.app.data.model.notices.history.Attachment

/** The study material answer (Gson). */
class MultilevelFolderResponse {

    /** One page of a folder's sub-folders and attachments, the batch's external link and the totals. */
    class MultilevelFolder {
        var folders: ArrayList<FolderModel>? = null
        var attachments: ArrayList<Attachment>? = null
        var studyMaterialUrl: StudyMaterialModel? = null
        var foldersCount: Int = 0
        var attachmentsCount: Int = 0
    }
}
