package co.valmera.app.data.model.chat

/** A chat message: who sent it and its text; a media or audio message ([type]) also its file's name and url. */
class DbMessage {
    var senderId: Int? = null
    var senderName: String? = null
    var message: String? = null
    var type: String? = null
    var fileName: String? = null
    var url: String? = null
}
