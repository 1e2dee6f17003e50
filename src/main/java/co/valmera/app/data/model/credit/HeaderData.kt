package co.valmera.app.data.model.credit

/** The organisation's balances shown above the recharge tabs. */
class HeaderData {
    var smsCount: Long? = null
    var emailCount: Long? = null
    var liveCreditCount: Long? = null
}
