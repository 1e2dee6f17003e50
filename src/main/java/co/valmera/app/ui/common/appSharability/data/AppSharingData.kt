package co.valmera.app.ui.common.appSharability.data

/** What the app-sharing dialog shows and shares, and the event it reports. */
class AppSharingData {
    private var eventName: String? = null
    private var shareMessage: String? = null
    private var templateData: TemplateData? = null
    @Transient
    private var analyticsEventData: AnalyticsEventData? = null

    fun getEventName(): String? = eventName
    fun getShareMessage(): String? = shareMessage
    fun templateData(): TemplateData? = templateData
    fun getAnalyticsEventData(): AnalyticsEventData? = analyticsEventData
    fun setAnalyticsEventData(data: AnalyticsEventData) {
        analyticsEventData = data
    }

    class TemplateData {
        var title: String? = null
    }
}
