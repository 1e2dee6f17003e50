package co.valmera.app.data.model.liveClasses

import co.valmera.app.ui.common.appSharability.data.AppSharingData

/** The end-of-class call's answer: the share dialog to offer, if any. */
class EndLiveClassResponseModel(val data: Data? = null) {
    class Data(val shareabilityDialog: AppSharingData? = null)
}
