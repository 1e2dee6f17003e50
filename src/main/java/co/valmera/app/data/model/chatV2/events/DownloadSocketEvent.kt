package co.valmera.app.data.model.chatV2.events

/** A download's new [status] (the offline store's download status), pushed over the socket connection. */
class DownloadSocketEvent(val id: String?, val status: Int)
