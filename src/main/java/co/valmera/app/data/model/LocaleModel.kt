package co.valmera.app.data.model

/** A language the app offers: its name as shown, and the codes the locale is built from. */
data class LocaleModel(val language: String, val languageCode: String, val countryCode: String)
