package config

import co.valmera.app.R
import co.valmera.app.ValmeraApplication

/** The build's configuration: organisation, application id, environment and server address. */
object AppConfig {

    private const val BASE_URL_PROPERTY = "valmera.baseUrl"

    @JvmStatic
    fun getOrgId(): String = ValmeraApplication.context.getString(R.string.valmera_org_id)

    @JvmStatic
    fun getOrgCode(): String = ValmeraApplication.context.getString(R.string.valmera_org_code)

    /** The application id the app runs under (the splash's clone check compares it with the expected one). */
    @JvmStatic
    fun getAppPackageName(): String = ValmeraApplication.context.packageName

    @JvmStatic
    fun environment(): String = "production"

    /** The system property [BASE_URL_PROPERTY] wins over the string resource; always ends in "/". */
    @JvmStatic
    fun getBaseUrl(): String {
        val url = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() }
            ?: ValmeraApplication.context.getString(R.string.valmera_base_url)
        return if (url.endsWith("/")) url else "$url/"
    }
}
