package co.valmera.app.ui.common.appSharability.data

/** The analytics event sent when a share dialog is used. */
class AnalyticsEventData(val eventName: String?, val data: Any?)
