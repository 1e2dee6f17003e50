package localeutils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Applies a language and country to the process and the given context's resources. */
object LocaleHelper {

    fun setLocale(context: Context, language: String, country: String) {
        val locale = Locale(language, country)
        Locale.setDefault(locale)
        val resources = context.resources
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
    }
}
