package rxevents

/** Sent on the app bus when a checkout payment has finished (paid or cancelled). */
class PaymentResultEvent
