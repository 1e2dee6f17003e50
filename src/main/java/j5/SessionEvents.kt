package j5

import co.valmera.app.data.model.antmedia.CreatedPollData

// Session-bus events of the live class that the tutor's broadcasts start.

/** The tutor started [poll]. */
class PollCreatedEvent(val poll: CreatedPollData)

/** The tutor ended the session (kept apart from events.LiveClassEndedEvent: another bus, no flag). */
class EndSessionEvent
