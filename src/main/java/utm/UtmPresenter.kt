package utm

import co.valmera.app.data.model.utm.UtmModel
import co.valmera.app.ui.common.splash.updateUtm.UtmUpdateService
import data.DataManager
import java.net.URLDecoder

/** Saves the install campaign and sends it to the server; runs on UtmUpdateService's worker thread. */
class UtmPresenter(private val dataManager: DataManager) {

    private var service: UtmUpdateService? = null

    fun attachService(service: UtmUpdateService) { this.service = service }

    fun detachService() { service = null }

    /** Keeps the campaign of a raw Play referrer ("utm_source=x&utm_medium=y…"); an empty one is ignored. */
    fun saveReferrer(referrer: String) {
        val url = URLDecoder.decode(referrer, "UTF-8")
        if (url.isEmpty()) return
        val keys = url.split("&").map { it.split("=") }.filter { it.size >= 2 }.associate { it[0] to it[1] }
        val model = UtmModel(keys["utm_source"].toString(), keys["utm_medium"].toString(), keys["utm_campaign"].toString(),
            keys["utm_term"].toString(), keys["utm_content"].toString(), keys["anid"].toString())
        dataManager.saveUtmData(model, url)
    }

    /** Sends the saved campaign (blocking); nothing is sent before one is saved. */
    fun postUtm() {
        if (dataManager.isInstallReferrerSaved()) dataManager.postUtm().blockingGet()
    }
}
