package events

/** Sent on the app bus when a requested callback (e.g. "CATEGORY_CALLBACK") has been placed. */
class CallbackEvent(val type: String)
