package co.valmera.app.data.model.sms

/** The SMS recharge call's answer is its [SmsDetailsData]. */
class SmsDetailsModel {

    /** The organisation's SMS balance and price; [perSmsCost] is in paise. */
    class SmsDetailsData {
        var minimumSMS: Long = 0
        var perSmsCost: Float = 0f
        var tax: Float? = null
        var smsLeft: Long? = null
        var text: String? = null

        // Coins: the balance, the coins one SMS / e-mail costs and the paise a coin is worth
        var iconUrl: String? = null
        var coinsAvailable: Long? = null
        var coinsPerSms: Float? = null
        var coinsPerPaise: Double? = null
    }
}
