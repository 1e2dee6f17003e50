package events

/** Sent on the app bus when the tutor sends or schedules a notification. */
class NotificationSentEvent
