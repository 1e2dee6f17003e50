package co.valmera.app.data.model.bundlerecommendation

/** The payment gateways offered for a checkout; with [Response.showModal] the user picks a method. */
class GatewaysPayloadData {
    var response: Response? = null

    class Response {
        var showModal: Int? = null
        var methods: ArrayList<GatewayMethodModel>? = null
        var defaultGatewayCode: String? = null
    }
}
