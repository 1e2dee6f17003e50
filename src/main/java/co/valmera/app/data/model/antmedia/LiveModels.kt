package co.valmera.app.data.model.antmedia

import co.valmera.app.data.model.hms.HmsStudentMetaData
import live.hms.video.sdk.models.HMSPeer

/** A poll the tutor opened (broadcast as POLL_CREATED): its options and how long it stays open, in seconds. */
class CreatedPollData(
    val pollId: String? = null,
    val sessionId: String? = null,
    val duration: Int? = null,
    val optionList: List<OptionData>? = null
)

/** One option of a poll, with its share of the answers once the results are known. */
class OptionData(
    val index: String? = null,
    var text: String? = null,
    var name: String? = null,
    var percent: Float = 0f,
    var selection: Int = 0
)

data class PollResultData(val index: String, val percent: Float, val selection: Int)

/** Poll results as the tutor's peer metadata carries them. */
class PollResultDataHMS(val options: List<Option> = emptyList()) {
    class Option(val index: String, val percent: Double, val selection: Int)
}

/** A student's answer to a poll, sent to the room. */
class SubmitPollData(val pollId: String?, val sessionId: String?, val userId: String, val optionIndex: String)

/** A failed live-class call: [code] 0 join, 1 start, 2 end. */
class ErrorResponses(val code: Int, val message: String?)

/** A participant's join or leave, as the session keeps it. */
class Events(
    val connectionId: String,
    val peerId: String,
    val streamId: String,
    val hrStatus: Int,
    val isMuted: Boolean,
    val userType: Int,
    val name: String?,
    val extra: String
)

class HandRaiseMessage(val userId: String? = null)

/** A peer that joined the session. */
class JoinSession(
    val peerId: String,
    val isTutor: Boolean,
    val customerUserId: String,
    val name: String,
    val role: String,
    val metadata: String,
    val streamId: String,
    val extra: String
)

/** A chat message of the session. */
class Messages(
    val name: String?,
    val message: String?,
    val time: String,
    val type: Int,
    val userId: String,
    val isMine: Boolean,
    val imageUrl: String?,
    val isTutor: Boolean
)

/** A participant of the room; [hmsUniqueID] is matched with a peer's customerUserID. */
class RoomParticipants(
    val name: String?,
    val participantHash: String,
    val iconRes: Int,
    var isMuted: Boolean,
    var isVideoOff: Boolean,
    var hrStatus: Int,
    val role: Int,
    val uniqueID: String?,
    val connectionID: String,
    val isLocal: Boolean,
    val hmsPeer: HMSPeer? = null,
    var studentMetaData: HmsStudentMetaData? = null
) {
    val hmsUniqueID: String? get() = uniqueID
}

/** A chat message as sent through the room (Gson). */
class SendNewMessage(val user: User, val message: String?) {
    class User(val name: String?, val id: Int, val imageUrl: String?)
}
