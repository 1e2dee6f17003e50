package co.valmera.app.data.model.hms.responseModel

import co.valmera.app.data.model.hms.MetaDataStateFromDB

/** The stream URL of a session (`data`). */
class HmsStreamUrlResponse(val data: String? = null)

/** How many students are in a hybrid session now. */
class HybridSessionStudentCount(val data: Data) {
    class Data(val activeStudents: Int = 0)
}

/** A join (V2): the room token, the stream and the session's flags. */
class JoinHMSSessionResponseModel(val data: Data) {
    class Data(
        val hlsUrl: String? = null,
        val streamKey: String? = null,
        val token: String = "",
        val meetingUrl: String = "",
        val rejoinDelay: Int = 0,
        val entityType: String? = null,
        val seekbar: Boolean = false,
        val screenMirroring: Boolean = false,
        val echoCancellation: Boolean = false,
        val doubleStudentCount: Boolean = false,
        val hideStudentCount: Boolean = false,
        val hybridSession: Boolean = false,
        val zeroLag: Boolean = false,
        val allowHandraise: Boolean = false,
        val metadata: MetaDataStateFromDB? = null,
        val hasRecording: HasRecording? = null
    )

    class HasRecording(val video: Boolean? = null, val hls: Boolean? = null)
}
