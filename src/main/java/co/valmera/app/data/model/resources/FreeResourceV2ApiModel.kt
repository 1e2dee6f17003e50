package co.valmera.app.data.model.resources

import co.valmera.app.data.model.freeresources.FolderModel
import co.valmera.app.ui.common.appSharability.data.AppSharingData

/** One page of resources: folders and videos, with the totals of the whole list, the share template and the help video. */
class FreeResourceV2ApiModel {
    var data: Data? = null

    class Data {
        var folders: ArrayList<FolderModel>? = null
        var videos: ArrayList<ResourceItem>? = null
        var foldersCount: Int? = null
        var videoCount: Int? = null
        var shareabilityDialog: AppSharingData? = null
        var helpVideo: HelpVideoModel? = null
    }
}
