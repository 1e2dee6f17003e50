package models

/** Ends a 100ms session of the entity. */
class EndSessionRequest(val entityName: String?, val sessionId: Int)
