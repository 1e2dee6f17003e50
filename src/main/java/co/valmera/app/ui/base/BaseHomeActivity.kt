package co.valmera.app.ui.base

import adapters.HomePagerAdapter
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.ViewModel
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.data.model.tabs.BottomTabs
import helpers.ActivityUtils
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Base of a role's home screen: the tab pager, socket events, the blocked-app check, and the
 * home-wide actions (offline payment, logout).
 */
abstract class BaseHomeActivity : BaseActivity() {

    lateinit var pagerAdapter: HomePagerAdapter

    val activityContext: Context
        get() = this

    private var socketEvents: Disposable? = null

    /** Sets up the pager and socket events, runs the blocked-app check, then reads the intent. */
    fun initHomeScreen() {
        pagerAdapter = HomePagerAdapter(supportFragmentManager)
        socketEvents = (application as ValmeraApplication).getSocketEventBus().toObservable()
            .ofType(GlobalSocketEvent::class.java)
            .subscribe { event -> runOnUiThread { if (!isDestroyed) onGlobalSocketEvent(event) } }
        val packages = blockedPackages()
        saveBlockedPackages(packages)
        onBlockedPackagesFetched(packages)
        // The notification target must be known before the tabs (possibly from the intent) are built.
        handleNotificationIntent()
        loadTabsFromIntent()
    }

    override fun onDestroy() {
        socketEvents?.dispose()
        super.onDestroy()
    }

    /** The position of the tab showing [screen], -1 when no tab does. */
    fun getTabIndex(screen: String, tabs: ArrayList<BottomTabs>): Int = tabs.indexOfFirst { it.screen == screen }

    open fun onGlobalSocketEvent(event: GlobalSocketEvent) {}

    /** A new tab clears what belonged to the previous one: keyboard and messages. */
    fun onHomeTabChanged() {
        hideKeyboard()
        clearSnackbar()
    }

    /** Opening the chats clears the chat notifications waiting in the tray. */
    fun onChatsTabSelected() {
        NotificationManagerCompat.from(this).cancelAll()
    }

    fun openOfflinePayment() {
        try {
            startActivity(Intent().setClassName(this, PAYMENTS_SCREEN))
        } catch (e: ActivityNotFoundException) {
            ActivityUtils.logException(e)
        }
    }

    /** Wipes the stored session and restarts the app at its launcher screen. */
    fun logout() {
        (application as ValmeraApplication).signOut()
        finish()
    }

    abstract fun handleNotificationIntent()

    abstract fun loadTabsFromIntent()

    abstract fun saveBlockedPackages(blockedPackages: ArrayList<String>)

    abstract fun refreshPageFragments()

    abstract fun getViewBinding(): Any

    abstract fun getViewModel(): ViewModel

    private companion object {
        const val PAYMENTS_SCREEN = "co.valmera.app.ui.tutor.feemanagement.PaymentsActivity"
    }
}
