/*
 * Shapes the V3 join answer. The top-level Data holds the session's title, entity type and stored
 * metadata, and it nests the room's connection details and feature flags under hms.
 */
package co.valmera.app.data.model.hms.v3

import co.valmera.app.data.model.hms.MetaDataStateFromDB

/** A join (V3): the session's title and metadata, and the room under [Data.hms]. */
class JoinHmsSessionResponseV3(val data: Data) {
    /**
     * Here hms is declared non-null and has no default, unlike every other field.
     */
    class Data(
        val title: String? = null,
        val entityType: String? = null,
        val metadata: MetaDataStateFromDB? = null,
        val hms: Hms
    )

    /**
     * When built in Kotlin, the flags default to false, rejoinDelay to 0 and token to an empty
     * string.
     */
    class Hms(
        val hlsUrl: String? = null,
        val streamKey: String? = null,
        val token: String = "",
        val meetingUrl: String? = null,
        val rejoinDelay: Int = 0,
        val seekbar: Boolean = false,
        val screenMirroring: Boolean = false,
        val echoCancellation: Boolean = false,
        val doubleStudentCount: Boolean = false,
        val hideStudentCount: Boolean = false,
        val hybridSession: Boolean = false,
        val zeroLag: Boolean = false,
        val allowHandraise: Boolean = false
    )
}
