/*
 * A clickable, underlined, accent-coloured span that, when tapped, sets up the activity's login
 * input for either phone-number or email entry, depending on the mode fixed at construction. Each
 * click clears the field, swaps its length limit, input type and hint, shows or hides the
 * country-code views, flips the activity's loginType and then passes the new value to
 * updateLoginFields.
 */
package co.valmera.app.ui.common.loginV2

import android.text.InputFilter
import android.text.InputType
import android.text.TextPaint
import android.text.method.DigitsKeyListener
import android.text.style.ClickableSpan
import android.view.View

import androidx.core.content.ContextCompat

import co.valmera.app.R

class LoginModeSwitchSpan(private val isMobileMode: Boolean,
                          private val activity: LoginLandingActivity) : ClickableSpan() {
    override fun onClick(widget: View) {
        if (isMobileMode) {
            activity.binding.tvCountryCode.visibility = View.VISIBLE
            activity.binding.countryCodeDivider.visibility = View.VISIBLE
            activity.binding.etLoginInput.setText("")
            // The ten-character cap, together with the digit-only key listener set below, limits
            // entry to at most ten digits.
            activity.binding.etLoginInput.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(10))
            activity.binding.etLoginInput.inputType = InputType.TYPE_CLASS_PHONE
            activity.binding.etLoginInput.keyListener = DigitsKeyListener.getInstance("0123456789")
            activity.binding.etLoginInput.hint = activity.getString(R.string.label_mobile_number_hint)
            // Subtracting from one flips 0 to 1 and 1 to 0, and updateLoginFields must run after
            // this so it sees the new value.
            activity.loginType = 1 - activity.loginType

            activity.updateLoginFields(activity.loginType)
        } else {
            activity.binding.tvCountryCode.visibility = View.GONE
            activity.binding.countryCodeDivider.visibility = View.GONE
            activity.binding.etLoginInput.setText("")
            // A new filters array replaces the previous one, so the ten-digit cap does not carry
            // over.
            activity.binding.etLoginInput.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(50))
            activity.binding.etLoginInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            activity.binding.etLoginInput.hint = activity.getString(R.string.email_id_hint)
            activity.loginType = 1 - activity.loginType
            activity.updateLoginFields(activity.loginType)
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        // Calling super first keeps the default link styling before the underline and colour are
        // forced.
        super.updateDrawState(ds)
        ds.isUnderlineText = true
        ds.color = ContextCompat.getColor(activity, R.color.colorAccent)
    }
}
