/*
 * Watches a URL field as the user types. It shows the error label and disables Done unless the
 * trimmed text passes both URLUtil.isValidUrl and Patterns.WEB_URL, and it stores the text as
 * landingModel.paramOne.
 */
package co.valmera.app.ui.common.notifications.landing

import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.webkit.URLUtil
import android.widget.TextView
import co.valmera.app.data.model.base.NameId

internal class UrlTextWatcher(
    private var view: TextView,
    private val activity: LandingActivity,
    private val nameId: NameId
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(editable: Editable?) {
        val str = editable.toString().trim()
        val isValidUrl = URLUtil.isValidUrl(str)
        val isMatched = Patterns.WEB_URL.matcher(str).matches()
        if (isValidUrl && isMatched) {
            view.visibility = View.GONE
            activity.binding.btnDone.isEnabled = true
            activity.binding.btnDone.isFocusable = true
        } else {
            view.visibility = View.VISIBLE
            activity.binding.btnDone.isEnabled = false
            activity.binding.btnDone.isFocusable = false
        }
        // Stored even when invalid. The same NameId instance is assigned on each edit, so later
        // typing also changes any paramOne already holding it.
        nameId.name = editable.toString().trim()
        activity.landingModel.paramOne = nameId
    }
}
