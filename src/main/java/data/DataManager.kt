package data

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's one store: the user's session and settings (SharedPreferences) and, through the API
 * client, the server calls.
 */
class DataManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun setSignedUp(signedUp: Boolean) = prefs.edit().putBoolean(KEY_SIGNED_UP, signedUp).apply()

    fun isSignedUp(): Boolean = prefs.getBoolean(KEY_SIGNED_UP, false)

    companion object {
        const val PREFS_NAME = "valmera_session"
        private const val KEY_SIGNED_UP = "signed_up"
    }
}
