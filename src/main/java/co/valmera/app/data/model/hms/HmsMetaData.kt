package co.valmera.app.data.model.hms

import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.PollResultDataHMS

/** The tutor's peer metadata (JSON): chat, mic, video and recording state, the open poll and its results. */
class HMSMetaData(
    val chatStatus: String? = null,
    val micStatus: String? = null,
    val videoStatus: String? = null,
    val tutorRecordingState: Boolean? = null,
    val isHandraiseEnable: String? = null,
    val poll: CreatedPollData? = null,
    val pollResults: PollResultDataHMS? = null
)

/** The session's settings as the server and the session store hold them. */
class HMSMetaDataValues(
    val blocked: List<String>? = null,
    var mic: Boolean = true,
    var cam: Boolean = true,
    var hr: Boolean = true,
    var chat: Boolean = true,
    val noChats: Boolean = false
)

/** A student's peer metadata (JSON). */
class HmsStudentMetaData(var handraiseStatus: String? = null)

/** The session and peer state the server keeps for a join. */
class MetaDataStateFromDB(val session: HMSMetaDataValues? = null, val peer: Peer? = null) {
    class Peer(val pcSession: Boolean = false)
}

/** The pinned chat message of the session store. */
class PinnedChatData(val message: String = "", val name: String = "")
