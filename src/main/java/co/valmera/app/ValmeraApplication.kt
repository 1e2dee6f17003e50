package co.valmera.app

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.offline.DownloadManager
import co.valmera.app.ui.common.offline.manager.OfflineManager
import co.valmera.app.utils.RxBus
import co.valmera.app.utils.SocketEventBus
import components.ApplicationComponent
import data.DataManager
import helpers.DeeplinkNavigator
import modules.ApplicationModule

/**
 * The application class named in the manifest. [context] is set first thing in [onCreate]:
 * AppConstants reads it while its enums load. It builds the application graph and owns the two
 * event buses.
 */
class ValmeraApplication : Application() {

    lateinit var applicationComponent: ApplicationComponent

    /** False while a forced in-app update runs, so nothing else interrupts it. */
    var interruptionsEnabled = true

    /** Pending once per launch: the student home checks for feedback, then opens it once. */
    var checkFeedbackPending = true
    var openFeedbackPending = true

    /** Pending once per launch: the student home opens the category chat picker once. */
    var openCategoryPending = true

    private val rxBus = RxBus()
    private val socketEventBus = SocketEventBus()
    private val offlineDownloads by lazy { OfflineManager(this) }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        instance = this
        applicationComponent = ApplicationComponent(ApplicationModule(this))
    }

    fun getDataManager(): DataManager = applicationComponent.dataManager()

    /** The stored user session: the same store as [getDataManager]. */
    fun getUserSession(): DataManager = getDataManager()

    /** Wipes the stored session and restarts the app at its launcher screen. */
    fun signOut() {
        getUserSession().clear()
        DeeplinkNavigator.clearSession()
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(it)
        }
    }

    fun getRxBus(): RxBus = rxBus

    fun getSocketEventBus(): SocketEventBus = socketEventBus

    fun getOfflineManager(): OfflineManager = offlineDownloads

    // Offline downloads
    /** Bytes used by downloads. */
    val usedStorage: Long get() = offlineDownloads.usedStorage()

    fun getDownloadManager(): DownloadManager = offlineDownloads.downloadManager

    fun buildRenderersFactory(preferExtension: Boolean): RenderersFactory = DefaultRenderersFactory(this)
        .setExtensionRendererMode(if (preferExtension) DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
        else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context

        @JvmStatic
        lateinit var instance: ValmeraApplication

        /** Checked once per launch by the login landing screen. */
        var checkForceUpdate = true

        /** Whether the organisation turned Logcat logging off; null until known. */
        var logCat: Boolean? = null

        /** How many times the home tabs were loaded since they last came with the intent. */
        var tabsLoadCount = 0

        @JvmStatic
        @SuppressLint("HardwareIds")
        fun getDeviceId(): String =
            Settings.Secure.getString(instance.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    }
}
