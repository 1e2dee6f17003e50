package co.valmera.app.data.model.freeresources

import co.valmera.app.data.model.notices.history.Attachment

/** The folder detail answer (Gson). */
class FolderDetailModel {

    /** A folder's attachments. */
    class FolderDetail {
        var attachments: ArrayList<Attachment> = ArrayList()
    }
}
