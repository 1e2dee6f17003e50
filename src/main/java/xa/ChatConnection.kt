package xa

/** The live class's chat connection; the chat runs over the 100ms broadcasts, so nothing is held here. */
class ChatConnection
