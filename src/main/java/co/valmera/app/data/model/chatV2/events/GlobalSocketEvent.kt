package co.valmera.app.data.model.chatV2.events

/** An app-wide event pushed over the socket connection: what it is about ([context]) and its kind ([type]). */
class GlobalSocketEvent(val context: String?, val type: String?)
