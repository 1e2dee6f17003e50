package co.valmera.app.data.model.payments.settings

/** The organisation's fee settings: EMI (EzCredit) availability and the fee tax percent. */
class FeeSettingsModel {
    var feeSettings: FeeSettings? = null

    class FeeSettings {
        var id: Int = 0
        var orgEMIAllowed: Int = 0
        var ezEMIAvailable: Int = 0
        var ezEMIMsg: String? = null
        var taxPercent: Float = 0f
    }
}
