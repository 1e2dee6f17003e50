package co.valmera.app.data.model.resources

import co.valmera.app.data.model.freeresources.FolderModel

/** One page of resources: folders and videos, with the totals of the whole list. */
class FreeResourceV2ApiModel {
    var data: Data? = null

    class Data {
        var folders: ArrayList<FolderModel>? = null
        var videos: ArrayList<ResourceItem>? = null
        var foldersCount: Int? = null
        var videoCount: Int? = null
    }
}
