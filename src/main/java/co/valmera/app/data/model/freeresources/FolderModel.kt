package co.valmera.app.data.model.freeresources

import co.valmera.app.data.model.base.NameId

/** A resource folder with its tags (Gson). */
class FolderModel {
    var id: Int = 0
    var name: String? = null
    var tags: ArrayList<NameId>? = null
}
