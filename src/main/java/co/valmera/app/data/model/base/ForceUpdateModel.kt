package co.valmera.app.data.model.base

/** The force-update check's answer. */
class ForceUpdateModel {
    var data: ForceUpdate? = null

    class ForceUpdate {
        /** AppConstants.TriState: YES when a newer version must be offered. */
        var toUpdate: Int = 0
        var versionName: String? = null
        var isEnableInAppUpdate: Boolean = false
        var isForceUpdate: Boolean = false
        var title: String? = null
        var message: String? = null
    }
}
