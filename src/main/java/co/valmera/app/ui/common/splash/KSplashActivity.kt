/*
 * Decides where a freshly launched app instance goes. onCreate styles the logo and stops early if
 * installedApksCheck returns true. Otherwise it either relaunches the app for the kill action or
 * runs a process check off the main thread, then asks the view model for org settings when signed
 * out or user data when signed in. LiveData observers drive navigation: org settings open
 * LoginLandingActivity after an optional delay, while org-details, user-login and bottom-tab
 * responses are kept as JSON and forwarded. An install referrer is read once and stored as UTM
 * data.
 */
package co.valmera.app.ui.common.splash

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import analytics.Analytics
import analytics.EventTracker
import databinding.ActivityKsplashBinding
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.dynamiccards.cards.FetchCardsResponseModel
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.model.tabs.BottomTabs
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.model.utm.UtmModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.splash.updateUtm.UtmUpdateService
import co.valmera.app.utils.AppConstants.TriState
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.bumptech.glide.Glide
import com.google.gson.Gson
import config.AppConfig
import data.DataManager
import helpers.ActivityUtils
import localeutils.LocaleHelper
import localeutils.LocalePreferences
import java.net.URLDecoder
import java.util.HashMap
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import viewmodel.SplashViewModel

class KSplashActivity : BaseActivity() {

    /**
     * Filled by injectDependencies in onCreate, so it must not be read before that call; it
     * supplies the saved language and country and stores the fetched cards.
     */
    @Inject
    lateinit var dataManager: DataManager

    private lateinit var binding: ActivityKsplashBinding

    /**
     * These JSON strings stay null until their matching SUCCESS arrives; openLoginLanding sends an
     * empty string for any that are still null.
     */
    private var orgDetailsJson: String? = null
    private var userLoginJson: String? = null
    private var bottomTabsJson: String? = null

    /**
     * Null until org settings load; navigateToNextScreen treats a null value as a network failure.
     */
    private var orgSettings: OrgSettingsResponse.OrgSettings? = null
    /**
     * Runs the delayed navigation on the main thread; onDestroy clears its queue.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val viewModel: SplashViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(SplashViewModel::class.java)
    }

    companion object {
        /**
         * Milliseconds the splash stays up so a GIF logo can play, applied only when the logo is a
         * GIF and no user is signed in.
         */
        private const val WAIT_FOR_GIF_DELAY: Long = 3000
        /**
         * When the org id resource equals this value, onCreate paints the root layout with
         * tint_black.
         */
        private const val TUTORS_ORG_ID = "562001"
        /**
         * An intent carrying this action makes onCreate relaunch the app instead of running the
         * checks.
         */
        private const val ACTION_KILL = "ACTION_KILL"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityKsplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        injectDependencies()

        Glide.with(this).load(R.drawable.ic_logo_full).into(binding.ivLogo)
        if (getString(R.string.valmera_org_id) == TUTORS_ORG_ID) {
            binding.clRootLayout.background = ColorDrawable(ContextCompat.getColor(this, R.color.tint_black))
        }

        // On true, onCreate ends here: no observers are registered and nothing is fetched.
        if (installedApksCheck()) return

        if (intent.action == ACTION_KILL) {
            restartApp()
        } else {
            cloneSecurityCheck()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending runnable, so a delayed launch of LoginLandingActivity
        // cannot fire after the activity is gone.
        handler.removeCallbacksAndMessages(null)
    }

    private fun injectDependencies() = activityComponent.inject(this)

    private fun observeViewModel() {
        // SUCCESS stores the settings and navigates; ERROR shows the retry dialog, or opens login
        // landing for a signed-in user; other statuses are ignored.
        viewModel.observeOrgSettings().observe(this) { res ->
            when (res.status) {
                ResourceStatus.SUCCESS -> {
                    orgSettings = res.data as OrgSettingsResponse.OrgSettings?
                    navigateToNextScreen()
                }

                ResourceStatus.ERROR -> {
                    showNetworkError()
                }

                else -> Unit

            }
        }

        // SUCCESS only stores the JSON without navigating. On ERROR, navigateToNextScreen normally
        // finds orgSettings null on the signed-in path and falls through to showNetworkError,
        // which opens login landing for a signed-in user.
        viewModel.observeUserLoginDetails().observe(this) { res ->
            when (res.status) {
                ResourceStatus.SUCCESS -> {
                    userLoginJson = res.data.toString()
                    println("userLoginDetailsResponse: $userLoginJson")
                }

                ResourceStatus.ERROR -> {
                    navigateToNextScreen()
                }

                else -> Unit
            }
        }

        // The response is serialized with Gson only when it is non-null.
        viewModel.observeOrgDetails().observe(this) { res ->
            when (res.status) {
                ResourceStatus.SUCCESS -> {
                    val orgDetailsResponse = res.data as OrgDetailsResponse?
                    orgDetailsResponse?.let {
                        orgDetailsJson = Gson().toJson(orgDetailsResponse, OrgDetailsResponse::class.java)
                        println("orgDetailsResponse: $orgDetailsJson")
                    }
                }

                ResourceStatus.ERROR -> {
                    navigateToNextScreen()
                }

                else -> Unit
            }
        }

        // Tabs present lead to openHomeTab; a null response, data or tab list opens login landing
        // at once.
        viewModel.observeBottomTabs().observe(this) { res ->
            when (res.status) {
                ResourceStatus.SUCCESS -> {
                    bottomTabsJson = Gson().toJson(res.data, BottomTabsResponse::class.java)
                    (res.data as BottomTabsResponse?)?.data?.tabs?.let { tabs ->
                        openHomeTab(tabs)
                    } ?: openLoginLanding()
                }

                ResourceStatus.ERROR -> {
                    openLoginLanding()
                }

                else -> Unit
            }
        }

        // Cards and the process check meet here. Each sets its flag, and whichever finishes second
        // opens login landing. If cards arrive first, the observer at 189 performs the launch.
        viewModel.observeFetchCards().observe(this) { res ->
            when (res.status) {
                ResourceStatus.SUCCESS -> {
                    dataManager.setFetchCardsResponse(res.data as FetchCardsResponseModel?)
                    viewModel.setCardsFetched(true)
                    if (viewModel.isCloneCheckDone()) {
                        openLoginLanding()
                    }
                }

                ResourceStatus.ERROR -> {
                    openLoginLanding()
                }

                else -> Unit
            }
        }

        // False values are ignored, so a failed check never opens login landing here.
        viewModel.observerCloneCheck().observe(this) {
            if (it) {
                viewModel.setCloneCheckDone(true)
                if (viewModel.isCardsFetched()) {
                    openLoginLanding()
                }
            }
        }
    }

    private fun navigateToNextScreen() {

        // Example: a GIF logo with no signed-in user gives a delay of 3000 ms; a static logo or a
        // signed-in user gives 0.
        val waitForGif = isGifLogo() && viewModel.isUserLoggedIn().not()
        val delayTime = if (waitForGif) WAIT_FOR_GIF_DELAY else 0L

        // Missing values default to "en" and "IN", and case is normalized, so a saved "EN" becomes
        // "en".
        val language = dataManager.getSelectedLanguage()?.lowercase() ?: "en"
        val country = dataManager.getSelectedCountry()?.uppercase() ?: "IN"
        saveLocaleSettings(language, country)
        // Null settings skip the post entirely and go to showNetworkError.
        orgSettings?.let { settings ->
            handler.postDelayed({
                // Checked again when the runnable fires, so a user who became signed in during the
                // delay is not sent to login.
                if (!viewModel.isUserLoggedIn()) {
                    // TextUtils.isEmpty is true for null as well as "", so both fall back to the
                    // device's country.
                    val deviceCountry = if (TextUtils.isEmpty(settings.deviceCountry)) viewModel.getDeviceCountry(this) else settings.deviceCountry
                    // Any loginType other than 1 becomes 0. On this path the JSON responses are
                    // passed as null.
                    LoginLandingActivity.Companion.start(
                        context = this,
                        loginType = if (settings.loginType == 1) 1 else 0,
                        toShowAlternateOptions = settings.toShowAlternateOption,
                        isRetryViaCallEnabled = settings.isRetryViaCallEnabled,
                        isMobileVerificationRequired = settings.isMobileVerificationRequired,
                        isParentLoginAvailable = settings.isParentLoginAvailable,
                        countryCode = deviceCountry,
                        otpMandate = settings.isManualOTP,
                        guestLoginEnabled = settings.guestLoginEnabled,
                        singleImageEnabled = settings.isSingleImageEnabled,
                        userDetailsResponse = null,
                        orgDetailsResponse = null,
                        homeTabsResponse = null
                    )
                    // Finishing removes the splash from the back stack.
                    finish()
                }
            }, delayTime)
        } ?: showNetworkError()
    }

    private fun checkInstallReferrer() {
        val preferences = viewModel.getDataManager()
        // Once a referrer is marked saved, the referrer service is never contacted again.
        if (preferences.isInstallReferrerSaved()) return

        val referrerClient = InstallReferrerClient.newBuilder(this).build()
        // The listener receives the client so it can read the referrer and end the connection
        // itself.
        referrerClient?.startConnection(InstallReferrerListener(referrerClient, this))
    }

    private fun startUtmService() {
        try {
            val serviceIntent = Intent(applicationContext, UtmUpdateService::class.java).apply {
                action = "ACTION_POST_UTM"
            }

            // From API 26 the service is started as a foreground service. Any exception thrown by
            // either start call is logged rather than crashing the splash.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        } catch (e: Exception) {
            ActivityUtils.logException(e)
        }
    }

    private fun isGifLogo(): Boolean {
        // The drawable is looked up by name at runtime; 0 means it was not found, which yields ""
        // and therefore false.
        val logoDrawable = resources.getIdentifier("ic_logo_full", "drawable", packageName)
        val mimeType: String = if (logoDrawable != 0) {
            // inJustDecodeBounds reads only the image header, so outMimeType is filled without
            // decoding pixels.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeResource(resources, logoDrawable, options)
            options.outMimeType
        } else ""
        return mimeType.contains("image/gif")
    }

    private fun showNetworkError() {

        // A signed-in user skips the dialog and goes to login landing with whatever JSON has been
        // collected.
        if (viewModel.isUserLoggedIn()) {
            openLoginLanding()
        } else {
            // The dialog cannot be cancelled, so the user must retry or exit. A retry refetches
            // org settings, and the result returns through the same observer.
            AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.network_connection_failed)
                .setPositiveButton(R.string.retry) { dialog, _ ->
                    dialog.dismiss()
                    viewModel.runAfterInit { viewModel.fetchOrgSettings(this, AppConfig.getOrgId().toInt(), AppConfig.getOrgCode()) }
                }
                .setNegativeButton(R.string.exit) { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }
                .create()
                .show()
        }
    }

    private fun restartApp() {
        showToast(getString(R.string.attempting_restart))
        val pm: PackageManager = this.packageManager
        val intent = pm.getLaunchIntentForPackage(this.packageName)
        // Builds an intent that starts the launcher activity as the root of a new task; exiting
        // the process right after means the app comes back up in a fresh process.
        val mainIntent = Intent.makeRestartActivityTask(intent?.component)
        this.startActivity(mainIntent)
        Runtime.getRuntime().exit(0)
    }

    /**
     * Persists the pair through LocalePreferences and applies it to the application context so
     * later screens use it.
     */
    private fun saveLocaleSettings(language: String, country: String) {
        LocalePreferences(this).saveLanguageCode(language)
        LocalePreferences(this).saveCountryCode(country)
        LocaleHelper.setLocale(applicationContext, language, country)
    }

    /**
     * Uses fixed defaults rather than org settings: login type 0 and fixed TriState flags. Any
     * JSON collected so far is forwarded.
     */
    private fun openLoginLanding() {
        LoginLandingActivity.Companion.start(
            context = this,
            loginType = 0,
            toShowAlternateOptions = TriState.NO.value,
            isRetryViaCallEnabled = TriState.NO.value,
            isMobileVerificationRequired = TriState.NO.value,
            isParentLoginAvailable = TriState.YES.value,
            countryCode = viewModel.getDeviceCountry(this),
            otpMandate = TriState.YES.value,
            guestLoginEnabled = TriState.NO.value,
            singleImageEnabled = TriState.NO.value,
            userDetailsResponse = userLoginJson ?: "",
            orgDetailsResponse = orgDetailsJson ?: "",
            homeTabsResponse = bottomTabsJson ?: ""
        )
        finish()
    }


    private fun cloneSecurityCheck() {
        CoroutineScope(Dispatchers.IO).launch {
            val packageName = "co.valmera.cryst"
            val processName = getRunningProcessName(this@KSplashActivity, Process.myPid())
            CoroutineScope(Dispatchers.Main).launch {
                // Continues only if both the configured package name and this process's name equal
                // the constant; if no process name is found, the lookup returns "", which fails
                // the check.
                if (packageName != AppConfig.getAppPackageName() || packageName != processName) {
                    // cloning is not allowed

                    showError(R.string.cloning_is_restricted)
                    finish()
                } else {
                    // Signed-out users start with org settings. Signed-in users fetch user data
                    // and apply the saved locale right away.
                    if (viewModel.isUserLoggedIn().not()) {
                        viewModel.runAfterInit { viewModel.fetchOrgSettings(this@KSplashActivity, AppConfig.getOrgId().toInt(), AppConfig.getOrgCode()) }
                    } else {
                        viewModel.runAfterInit { viewModel.fetchUserData() }
                        val language = dataManager.getSelectedLanguage()?.lowercase() ?: "en"
                        val country = dataManager.getSelectedCountry()?.uppercase() ?: "IN"
                        saveLocaleSettings(language, country)
                    }
                }
            }
        }

        observeViewModel()
        checkInstallReferrer()
    }

    private fun getRunningProcessName(context: Context, pid: Int): String {
        val manager: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Scans the running processes for the given pid and returns "" when none matches.
        for (processInfo in manager.runningAppProcesses) {
            if (processInfo.pid == pid) return processInfo.processName
        }
        return ""
    }

    private fun openHomeTab(tabs: ArrayList<BottomTabs>) {
        // Only the first tab whose screen is "SCREEN_HOME" counts. With a query, cards are fetched
        // and navigation waits for the cards observer; otherwise login landing opens at once.
        val tab = tabs.firstOrNull { it.screen == "SCREEN_HOME" }
        if (tab != null && tab.query != null) {
            tab.query?.let { viewModel.fetchCards(it) }
        } else {
            openLoginLanding()
        }
    }

    /**
     * Callback for the referrer connection; it keeps the activity to reach its view model and to
     * start the UTM service.
     */
    private class InstallReferrerListener(private val client: InstallReferrerClient, private val activity: KSplashActivity) : InstallReferrerStateListener {
        override fun onInstallReferrerSetupFinished(responseCode: Int) {
            // Any non-OK response code just closes the connection.
            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                try {
                    val referrerDetails = client.installReferrer
                    val referrerUrl = URLDecoder.decode(referrerDetails?.installReferrer, "UTF-8")
                    val referrerClickTime: Long? = referrerDetails?.referrerClickTimestampSeconds
                    val appInstallTime: Long? = referrerDetails?.installBeginTimestampSeconds

                    if (!TextUtils.isEmpty(referrerUrl)) {
                        val keyMap: MutableMap<String, String> = HashMap()
                        // Example: "utm_source=a&utm_medium=b&x" gives {utm_source=a,
                        // utm_medium=b}; "x" is skipped, "k=v=w" keeps only "v", and a repeated
                        // key keeps its last value.
                        val referrerUrlSplit = referrerUrl.split("&".toRegex()).toTypedArray()
                        for (split in referrerUrlSplit) {
                            val keyData = split.split("=".toRegex()).toTypedArray()
                            if (keyData.size < 2) continue

                            keyMap[keyData[0]] = keyData[1]
                        }

                        // These are read before the extra keys below are added, so only referrer
                        // values are used.
                        val utmSource = keyMap["utm_source"]
                        val utmMedium = keyMap["utm_medium"]
                        val utmTerm = keyMap["utm_term"]
                        val utmContent = keyMap["utm_content"]
                        val utmCampaign = keyMap["utm_campaign"]
                        val anid = keyMap["anid"]

                        // toString on a null Long gives the text "null", and missing UTM keys
                        // below become "null" the same way.
                        keyMap["referrerClickTime"] = referrerClickTime.toString()
                        keyMap["appInstallTime"] = appInstallTime.toString()
                        keyMap["orgCode"] = AppConfig.getOrgCode()
                        keyMap["orgId"] = AppConfig.getOrgId()
                        keyMap["userType"] = activity.viewModel.getCurrentUser().type.toString()
                        keyMap["userId"] = activity.viewModel.getCurrentUser().id.toString()
                        println("keyMap $keyMap")

                        val model = UtmModel(utmSource.toString(), utmMedium.toString(), utmCampaign.toString(), utmTerm.toString(), utmContent.toString(), anid.toString())
                        // The parsed UTM data is saved, posted through the service and tracked in
                        // that order.
                        activity.viewModel.saveUtmData(model, referrerUrl)
                        activity.startUtmService()
                        EventTracker.trackInstallReferrer(utmSource.toString(), keyMap, activity)

                        // Builds the payload for the "app_installed" analytics event.
                        val eventData: HashMap<String, Any> = HashMap()
                        eventData["org_id"] = AppConfig.getOrgId().toInt()
                        eventData["device_id"] = ValmeraApplication.getDeviceId()
                        eventData["platform"] = "Mobile-Android"
                        eventData["app_version"] = "1.4.83.8"
                        eventData["version"] = Build.VERSION.SDK_INT
                        Analytics.trackEvent("app_installed", eventData, activity)
                    }

                } catch (e: Exception) {
                    // Parsing or tracking failures are only printed; the finally block still runs.
                    e.printStackTrace()
                } finally {
                    // Runs only on the OK path: it closes the connection and sets the analytics
                    // user properties whether or not parsing succeeded.
                    client.endConnection()
                    Analytics.setUserProperties(activity.viewModel.getDataManager().getUserName(), activity.viewModel.getDataManager().getUserId(), activity.viewModel.getDataManager().getOrgId(), activity.applicationContext)
                }
            } else {
                client.endConnection()
            }
        }

        /**
         * A disconnect is ignored and no reconnection is tried.
         */
        override fun onInstallReferrerServiceDisconnected() {
            // Not required
        }
    }
}
