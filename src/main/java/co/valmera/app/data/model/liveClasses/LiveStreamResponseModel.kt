package co.valmera.app.data.model.liveClasses

/** The live-hours recharge call's answer. */
class LiveStreamResponseModel {
    var data: FetchLiveStreamData? = null
}
