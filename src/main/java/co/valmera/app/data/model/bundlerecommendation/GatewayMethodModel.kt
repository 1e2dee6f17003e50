package co.valmera.app.data.model.bundlerecommendation

/** A payment method the user can pick: its gateway and the gateway's method. */
class GatewayMethodModel {
    var gatewayCode: String? = null
    var methodCode: String? = null
}
