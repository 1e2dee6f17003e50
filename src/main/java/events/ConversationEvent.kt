package events

/** A conversation was created (posted on the app's Rx bus). */
class ConversationEvent(val conversationId: String)
