package za

/** Starts the live session of an entity. */
class StartSessionRequest(val entityName: String?, val liveSessionId: Int)
