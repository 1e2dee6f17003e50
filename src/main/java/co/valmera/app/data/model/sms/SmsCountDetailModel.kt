package co.valmera.app.data.model.sms

/** How many SMS a text takes (`smsLength`), how full the last one is (`smsPercentage`) and notes on the count. */
class SmsCountDetailModel {
    var smsLength: Int = 0
    var smsPercentage: Float = 0f
    val infoMessageList: ArrayList<String>? = null
}
