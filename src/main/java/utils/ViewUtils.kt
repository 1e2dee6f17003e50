package utils

import android.util.Patterns
import android.view.View
import android.view.animation.CycleInterpolator
import extensions.hide
import extensions.show
import co.valmera.app.utils.AppConstants

/** The app's small view and value checks, one form each. */
object ViewUtils {

    /** Phone numbers accepted when the organisation gives no pattern: 6 to 15 digits. */
    val DEFAULT_MOBILE_PATTERN = Regex("^[0-9]{6,15}$")

    /** True for `true`, a number equal to 1, or the text "1" / "true". */
    @JvmStatic
    fun isTrue(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toDouble() == 1.0
        is String -> value == "1" || value.equals("true", ignoreCase = true)
        else -> false
    }

    /** VISIBLE for `true`, GONE otherwise. */
    @JvmStatic
    fun toVisibility(show: Boolean?): Int = if (show == true) View.VISIBLE else View.GONE

    fun isNotEmpty(text: String?): Boolean = !text.isNullOrEmpty()

    fun isNullOrEmpty(text: String?): Boolean = text.isNullOrEmpty()

    fun isPositive(value: Int?): Boolean = value != null && value > 0

    /** An index or id that is set: non-null and not negative. */
    fun isValid(index: Int?): Boolean = index != null && index >= 0

    fun isGreaterThan(value: Int?, than: Int): Boolean = value != null && value > than

    /** Set: non-null; a text non-empty; a number above 0. */
    fun hasValue(value: Any?): Boolean = when (value) {
        null -> false
        is CharSequence -> value.isNotEmpty()
        is Number -> value.toDouble() > 0
        else -> true
    }

    fun isPdf(mimeType: String?): Boolean = mimeType == "application/pdf"

    /** A positive number. */
    fun isValidInt(value: Any?): Boolean = ((value as? Number)?.toLong() ?: 0L) > 0

    /** A flag set to 1. */
    fun intFlagValue(flag: Int?): Boolean = flag == 1

    /** 1 for `true`, 0 otherwise. */
    fun booleanFlagValue(flag: Boolean?): Int = if (flag == true) 1 else 0

    fun isValidEmail(email: String?): Boolean =
        !email.isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

    /** Checks against the organisation's [pattern]; without one, ten digits unless the organisation is international. */
    fun isValidMobile(mobile: String?, pattern: Regex?): Boolean =
        !mobile.isNullOrBlank() && (pattern ?: if (isInternational == 0) TEN_DIGITS else DEFAULT_MOBILE_PATTERN).matches(mobile.trim())

    private val TEN_DIGITS = Regex("^[0-9]{10}$")
    private var isInternational: Int? = null

    /** The organisation's isInternational flag, consulted by [isValidMobile] when no pattern is given. */
    fun setIsInternational(flag: Int?) {
        isInternational = flag
    }

    /** A contact a user signed up with ([signedUpType] = TriState YES) is no longer editable. */
    fun isEditable(signedUpType: Int): Boolean = signedUpType != AppConstants.TriState.YES.value

    fun isLockedForSignUp(signedUpType: Int): Boolean = !isEditable(signedUpType)

    /** Enables the view and dims it while disabled. */
    fun setButtonEnabled(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        view.alpha = if (enabled) 1f else 0.5f
    }

    /** A short horizontal shake that draws the eye to an error. */
    fun shake(view: View) {
        view.animate().cancel()
        view.translationX = 0f
        view.animate().translationX(view.resources.displayMetrics.density * 8)
            .setInterpolator(CycleInterpolator(3f)).setDuration(400).start()
    }

    // Live class
    fun hide(view: View?) {
        view?.hide()
    }

    fun show(view: View?) {
        view?.show()
    }

    fun makeInvisible(view: View?) {
        view?.visibility = View.INVISIBLE
    }

    fun isFalseOrNull(value: Boolean?): Boolean = value != true

    fun isNotNull(value: Any?): Boolean = value != null
}
