package co.valmera.app

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.provider.Settings
import data.DataManager

/**
 * The application class named in the manifest. [context] is set first thing in [onCreate]:
 * AppConstants reads it while its enums load.
 */
class ValmeraApplication : Application() {

    private val session by lazy { DataManager(this) }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        instance = this
    }

    fun getDataManager(): DataManager = session

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context

        @JvmStatic
        lateinit var instance: ValmeraApplication

        @JvmStatic
        @SuppressLint("HardwareIds")
        fun getDeviceId(): String =
            Settings.Secure.getString(instance.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    }
}
