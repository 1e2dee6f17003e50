package flags

import android.app.Application
import android.content.pm.ApplicationInfo

/** Features gated by the build: the build information screen opens in debuggable builds only. */
object FeatureFlags {
    fun isBuildInfoEnabled(application: Application): Boolean =
        application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
