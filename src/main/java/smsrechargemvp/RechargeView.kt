/*
 * The callbacks the recharge presenter invokes: loaded SMS or live details, a finished recharge,
 * or an error whose message may be null.
 */
package smsrechargemvp

import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel

/** The recharge screen. */
interface RechargeView {
    fun showSmsDetails(smsDetails: SmsDetailsModel.SmsDetailsData?)
    fun showLiveDetails(liveStreamData: LiveStreamResponseModel)
    fun onSmsRechargeSuccess()
    fun onLiveRechargeSuccess()
    fun onError(message: String?)
}
