package events

// Events of the live class: LiveClassEndedEvent goes on the app bus, the others on the session bus
// (SessionManager.getEventBus()).

/** The live class ended; [endClassFlag] tells whether the class itself was ended (not only left). */
class LiveClassEndedEvent(val endClassFlag: Boolean?)

class ChatEnabledEvent

class ChatDisabledEvent

class StudentCountEvent(val type: Int, val count: Int)

class UserCountEvent(val type: Int, val count: Int)

class MicMutedEvent

class MicUnmutedEvent

class VideoEnabledEvent

class VideoDisabledEvent

class PlaybackStartedEvent

class ParticipantsUpdatedEvent
