package localeutils

import android.content.Context
import android.content.SharedPreferences

/** The language and country the user chose; DataManager reads the same store back. */
class LocalePreferences(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun saveLanguageCode(code: String) = prefs.edit().putString(KEY_LANGUAGE, code).apply()

    fun saveCountryCode(code: String) = prefs.edit().putString(KEY_COUNTRY, code).apply()

    companion object {
        const val PREFS_NAME = "locale_prefs"
        const val KEY_LANGUAGE = "language"
        const val KEY_COUNTRY = "country"
    }
}
