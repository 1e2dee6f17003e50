package co.valmera.app.data.model.notices.history

/** The announcements of a batch, with the batch's owner and the owner's pro status. */
class NoticeHistoryModel {
    var data: NoticeHistoryData? = null

    class NoticeHistoryData {
        var name: String? = null
        var ownerId: Int = -1
        var ownerPremiumStatus: Int = -1
        var announcements: ArrayList<NoticeHistoryItem> = ArrayList()
    }
}
