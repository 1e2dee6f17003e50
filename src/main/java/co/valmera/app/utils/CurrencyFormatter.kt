package co.valmera.app.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import helpers.ActivityUtils

/** Shared formatting and sharing helpers. */
class CurrencyFormatter {

    /** Shares [text] through WhatsApp. */
    fun shareOnWhatsapp(text: String?, context: Context?) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(WHATSAPP_PACKAGE)
            .putExtra(Intent.EXTRA_TEXT, text)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context?.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ActivityUtils.logException(e)
        }
    }

    companion object {
        private const val WHATSAPP_PACKAGE = "com.whatsapp"
        private val instance = CurrencyFormatter()

        @JvmStatic
        fun getInstance(): CurrencyFormatter = instance
    }
}
