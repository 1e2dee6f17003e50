package co.valmera.app.data.model.chatV2

/** Named by the chat window contract only; no member is read. */
class MessageV2
