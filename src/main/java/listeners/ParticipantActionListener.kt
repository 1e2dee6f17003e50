package listeners

/** Told of the action picked in a chat participant's menu; no member is used yet. */
interface ParticipantActionListener
