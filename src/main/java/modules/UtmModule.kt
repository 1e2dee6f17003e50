package modules

import android.app.Service
import components.ApplicationComponent

/** Builds what the UTM update service injects (its presenter). */
class UtmModule(private val service: Service) {

    fun provide(type: Class<*>, app: ApplicationComponent): Any? = when (type) {
        utm.UtmPresenter::class.java -> utm.UtmPresenter(app.dataManager())
        else -> null
    }
}
