package t5

/** Whether a chat message was sent or received; the ordinal is the message's type. */
enum class ChatMessageType { OUTGOING_MESSAGE, INCOMING_MESSAGE }
