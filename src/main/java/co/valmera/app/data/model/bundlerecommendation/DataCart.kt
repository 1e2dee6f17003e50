package co.valmera.app.data.model.bundlerecommendation

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** A course cart created for checkout: the gateway to pay with and where to go afterwards. */
class DataCart {
    var completeUrl: String? = null
    var errorUrl: String? = null
    var gatewayCode: String? = null
    var deepLink: DeeplinkModel? = null
    var orderId: String? = null
    var gatewayOrderId: String? = null
    var gatewayKey: String? = null
    var gatewayNotes: String? = null
    var prefillData: String? = null
    var gatewayConfig: String? = null
    var gatewayTimeout: Long? = null
}
