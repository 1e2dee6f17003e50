package requests

/** Ends a course's live class. */
class EndLiveRequest(val entityName: String?, val index: Int)
