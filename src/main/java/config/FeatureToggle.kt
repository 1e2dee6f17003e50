package config

import android.app.Application
import android.content.pm.ApplicationInfo

/** Developer features (the landing screen's settings entry): on in debuggable builds only. */
object FeatureToggle {
    fun isEnabled(application: Application): Boolean =
        application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
