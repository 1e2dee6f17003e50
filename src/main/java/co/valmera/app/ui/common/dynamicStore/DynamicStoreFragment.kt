package co.valmera.app.ui.common.dynamicStore

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.ui.common.dynamiccard.DynamicCardsFragment
import co.valmera.app.utils.CurrencyFormatter
import com.google.gson.JsonObject

/** The course store page of the home: the courses its cards query returns (name, price); a course opens when tapped. */
class DynamicStoreFragment : DynamicCardsFragment() {

    /** A course card: its `title` and, below it, its `amount`. */
    override fun cardView(card: JsonObject): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, 0, 0, (resources.displayMetrics.density * 16).toInt())
        addView(super.cardView(card))
        card.get("amount")?.takeUnless { it.isJsonNull }?.let { amount -> addView(TextView(context).apply { text = CurrencyFormatter.getInstance().formatPrice(amount.asString) }) }
    }

    companion object {
        fun newInstance(query: String?, isSecondary: Boolean): DynamicStoreFragment =
            DynamicStoreFragment().apply { arguments = Bundle().apply {
                putString(PARAM_QUERY, query)
                putBoolean("PARAM_IS_SECONDARY", isSecondary)
            } }
    }
}
