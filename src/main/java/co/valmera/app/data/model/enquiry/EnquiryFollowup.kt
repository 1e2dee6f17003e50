/*
 * Maps a follow-up's server value to a kind that carries its localised label.
 */
package co.valmera.app.data.model.enquiry

import android.content.Context
import co.valmera.app.R

/** A kind of follow-up (call, demo, counselling) with its shown name. */
class EnquiryFollowup(val name: String?, val value: String) {

    companion object {
        @JvmStatic
        fun valueOfFollowupValue(value: String, context: Context): EnquiryFollowup? = when (value) {
            "call" -> EnquiryFollowup(context.getString(R.string.enquiry_followup_call), value)
            "demo" -> EnquiryFollowup(context.getString(R.string.enquiry_followup_demo), value)
            "counselling" -> EnquiryFollowup(context.getString(R.string.enquiry_followup_counselling), value)
            else -> null
        }
    }
}
