package network

/** The live screen's status messages; the ordinal is the snackbar's status code. */
enum class NetworkStatus { NETWORK_DISCONNECTED, NETWORK_CONNECTED, SESSION_TIMER_UPDATE, TUTOR_NETWORK_DISCONNECTED }
