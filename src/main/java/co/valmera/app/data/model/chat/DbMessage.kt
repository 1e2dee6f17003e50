package co.valmera.app.data.model.chat

/** A chat message: who sent it and its text. */
class DbMessage {
    var senderId: Int? = null
    var senderName: String? = null
    var message: String? = null
}
