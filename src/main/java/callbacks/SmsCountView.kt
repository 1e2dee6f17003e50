package callbacks

import co.valmera.app.data.model.sms.SmsCountDetailModel

/** Told how many SMS a message takes. */
interface SmsCountView {
    fun onSmsCountFetched(smsCountDetailModel: SmsCountDetailModel?)
}
