package co.valmera.app.utils

import java.math.RoundingMode
import java.util.Locale

/** Formats amounts given as text ("595.9") in rupees ("₹595.90"). */
class CurrencyFormatter {

    fun formatValue(amount: String): String = formatValue(amount, 2)

    /** Rounded to [decimals] places; text that is not a number is returned as it is. */
    fun formatValue(amount: String, decimals: Int): String {
        val value = amount.toBigDecimalOrNull() ?: return amount
        return "₹" + String.format(Locale.US, "%,.${decimals}f", value.setScale(decimals, RoundingMode.HALF_UP))
    }

    companion object {
        private val instance = CurrencyFormatter()

        @JvmStatic
        fun getInstance(): CurrencyFormatter = instance
    }
}
