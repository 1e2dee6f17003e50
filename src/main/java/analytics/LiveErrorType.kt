package analytics

/** The kind of a live-class failure, as logged. */
enum class LiveErrorType {
    HMS_ERR_END_ROOM, HMS_ERR_START_HLS_STREAM, HMS_ERR_EVENT_RECONN, API_ERR, EXO_ERR_TYPE_AUDIO, EXO_ERR_TYPE_SOURCE,
    EXO_ERR_TYPE_RENDERER, EXO_ERR_TYPE_UNEXPECTED, EXO_ERR_TYPE_REMOTE
}
