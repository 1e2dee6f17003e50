// Extension and top-level helpers shared by screens.
package extensions

import android.view.View
import co.valmera.app.utils.AppConstants
import utils.ViewUtils

/** VISIBLE only for `true`, otherwise GONE. */
fun Boolean?.toVisibility(): Int = ViewUtils.toVisibility(this)

fun String?.hasText(): Boolean = !isNullOrEmpty()

/** True when the text is non-empty and matches [regex]; any text passes when there is no regex. */
fun String?.matchesRegex(regex: Regex?): Boolean = hasText() && (regex == null || regex.matches(this!!))

/** A flag set to [AppConstants.TriState.YES]. */
fun Int?.isFlagOn(): Boolean = this == AppConstants.TriState.YES.value

/** Set and not 0. */
fun Int?.isNonZero(): Boolean = this != null && this != 0

/** No role chosen yet: none given, or not one of student, parent or tutor. */
fun isRoleUnset(role: Int?): Boolean =
    role == null || role !in AppConstants.UserRole.STUDENT.value..AppConstants.UserRole.TUTOR.value

fun highlightError(view: View) = ViewUtils.shake(view)

fun isValidPhone(phone: String): Boolean = ViewUtils.isValidMobile(phone, null)

// Leaderboard, batch resources

fun View.hide() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

fun Boolean?.orFalse(): Boolean = this ?: false

/** A YouTube video type (a CurrencyFormatter.VideoType YOUTUBE_* value or plain "youtube"). */
fun String?.isYoutubeType(): Boolean = this?.startsWith("youtube") == true

// Offline downloads

fun Int?.isGreaterThan(value: Int): Boolean = ViewUtils.isGreaterThan(this, value)

fun Any?.isNotNull(): Boolean = ViewUtils.isNotNull(this)

// Live class
fun View.fadeOut() {
    animate().alpha(0f).setDuration(300L).withEndAction { visibility = View.GONE }.start()
}

/** Milliseconds as mm:ss, or h:mm:ss from one hour on. */
fun Long.toTimeString(): String {
    val seconds = this / 1000
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    val s = seconds % 60
    return if (h > 0) String.format(java.util.Locale.US, "%d:%02d:%02d", h, m, s) else String.format(java.util.Locale.US, "%02d:%02d", m, s)
}
