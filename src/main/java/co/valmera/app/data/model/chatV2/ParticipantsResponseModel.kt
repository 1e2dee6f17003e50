package co.valmera.app.data.model.chatV2

/** A page of a conversation's participants and how many there are in all. */
class ParticipantsResponseModel {
    private var participantsResponse: ParticipantsResponse? = null

    fun getParticipantsResponse(): ParticipantsResponse? = participantsResponse

    class ParticipantsResponse {
        private var participantList: ArrayList<ChatUser>? = null
        private var totalCount: Int = 0

        fun getParticipantList(): ArrayList<ChatUser>? = participantList
        fun getTotalCount(): Int = totalCount
    }
}
