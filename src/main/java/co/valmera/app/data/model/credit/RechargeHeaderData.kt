package co.valmera.app.data.model.credit

/** The recharge header call's answer. */
class RechargeHeaderData {
    var data: HeaderData? = null
}
