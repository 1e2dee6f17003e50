package events

/** Funnel events the app reports, with the id sent for each. */
enum class AnalyticsEvent(val eventId: String) {
    APP_LAUNCH("app_launch"),
    STORE_OVERVIEW("store_overview")
}
