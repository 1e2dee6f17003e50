package co.valmera.app.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import helpers.ActivityUtils
import java.math.RoundingMode
import java.util.Locale

/** Formats amounts given as text ("595.9") in rupees ("₹595.90"), and shares text through WhatsApp. */
class CurrencyFormatter {

    fun formatValue(amount: String): String = formatValue(amount, 2)

    /** Rounded to [decimals] places; text that is not a number is returned as it is. */
    fun formatValue(amount: String, decimals: Int): String {
        val value = amount.toBigDecimalOrNull() ?: return amount
        return "₹" + String.format(Locale.US, "%,.${decimals}f", value.setScale(decimals, RoundingMode.HALF_UP))
    }

    fun format(amount: String): String = formatValue(amount)

    fun formatDecimals(amount: String, decimals: Int): String = formatValue(amount, decimals)

    fun formatPrice(amount: String): String = formatValue(amount)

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

    /** The video types of a batch's resources that open a player of their own (others play in PlayVideoActivity). */
    enum class VideoType(val type: String) {
        YOUTUBE_HTML("youtube_html"),
        EXO_HOSTED("exo_hosted"),
        YOUTUBE_LIVE("youtube_live")
    }

    // Live class: an existing session's type as the session type the live view model takes.
    fun toSessionType(type: String): Int? = type.toIntOrNull()

    companion object {
        private const val WHATSAPP_PACKAGE = "com.whatsapp"
        private val instance = CurrencyFormatter()

        @JvmStatic
        fun getInstance(): CurrencyFormatter = instance
    }
}
