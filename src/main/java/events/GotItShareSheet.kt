package events

/** Sent on the app bus when the poster share sheet opens. */
class GotItShareSheet
