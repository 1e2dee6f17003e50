/*
 * Builds its ListView only when initViews is called, so nothing shows before that call. Header
 * rows are disabled and show only their name. Country rows show name and code, and the row whose
 * code matches the selected country is bold. A tap reports the row to the listener and dismisses
 * the dialog.
 */
package countrypicker

import android.app.Activity
import android.app.Dialog
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.signups.CountryResponse

/** Lists the countries (letter headers included) with their dial codes; a tap picks one and closes. */
class CountryPickerDialog(
    private val activity: Activity,
    private val selected: CountryResponse,
    private val countries: ArrayList<CountryResponse>,
    private val listener: OnCountrySelectedListener
) : Dialog(activity) {

    interface OnCountrySelectedListener {
        fun onCountrySelected(selCountry: CountryResponse)
    }

    fun initViews() {
        setTitle(R.string.start_select_country)
        val list = ListView(activity)
        list.adapter = object : ArrayAdapter<CountryResponse>(activity, android.R.layout.simple_list_item_1, countries) {
            // Disabled header rows do not take clicks, so taps on them are not reported.
            override fun isEnabled(position: Int) = !countries[position].header

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                (super.getView(position, convertView, parent) as TextView).apply {
                    val country = countries[position]
                    text = if (country.header) country.countryname else "${country.countryname} (+${country.countryISO})"
                    setTypeface(null, if (!country.header && country.courtryCode == selected.courtryCode) Typeface.BOLD else Typeface.NORMAL)
                }
        }
        list.setOnItemClickListener { _, _, position, _ ->
            listener.onCountrySelected(countries[position])
            dismiss()
        }
        // Scrolls to the selected country. When no row matches, indexOfFirst gives -1, which is
        // coerced to 0, and the list starts at the top.
        list.setSelection(countries.indexOfFirst { !it.header && it.courtryCode == selected.courtryCode }.coerceAtLeast(0))
        setContentView(list)
    }
}
