package co.valmera.app.data.model.enquiry

import android.content.Context
import co.valmera.app.R

/** A status an enquiry can have: its server [value], its shown (localised) [name] and the colour of its dot. */
class EnquiryStatus(val name: String?, val colorCode: String?, val value: String?) {

    companion object {
        @JvmStatic
        fun getEnquiryStatuses(context: Context): ArrayList<EnquiryStatus> = arrayListOf(
            EnquiryStatus(context.getString(R.string.enquiry_status_new), "#1E88E5", "new"),
            EnquiryStatus(context.getString(R.string.enquiry_status_interested), "#FB8C00", "interested"),
            EnquiryStatus(context.getString(R.string.enquiry_status_enrolled), "#43A047", "enrolled"),
            EnquiryStatus(context.getString(R.string.enquiry_status_not_interested), "#E53935", "not_interested")
        )

        @JvmStatic
        fun valueOfStatusValue(value: String?, context: Context): EnquiryStatus? =
            getEnquiryStatuses(context).firstOrNull { it.value == value }
    }
}
