package model

/** A participant's hand-raise status; the ordinal is kept on the participant. */
enum class HandRaiseStatus { NONE, RAISED, ACCEPTED, REJECTED }
