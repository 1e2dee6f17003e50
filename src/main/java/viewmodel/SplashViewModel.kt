/*
 * Loads the splash screen's data through one generic `load` helper. It subscribes on io, observes
 * on ui, and writes SUCCESS (with a mapped value) or ERROR into one LiveData. `fetchUserData`
 * chains three requests by starting each inside the previous one's success mapping, so a failure
 * stops the rest. `fetchOrgSettings` and `fetchCards` are single requests. The flags
 * `cardsFetched` and `cloneCheckDone` are only stored and read back for the screen.
 */
package viewmodel

import android.app.Activity
import android.content.Context
import android.telephony.TelephonyManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.dynamiccards.cards.FetchCardsResponseModel
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.model.utm.UtmModel
import co.valmera.app.ui.base.ResourceStatus
import data.DataManager
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import resource.Resource
import schedulers.SchedulerProvider
import java.util.Locale
import java.util.TimeZone

/**
 * The splash screen's data: org settings for a signed-out user; for a signed-in one the user
 * details, org details, home tabs and the home tab's cards, fetched one after another.
 */
class SplashViewModel(private val dataManager: DataManager, private val schedulers: SchedulerProvider) : ViewModel() {

    private val orgSettings = MutableLiveData<Resource<OrgSettingsResponse.OrgSettings?>>()
    private val userLoginDetails = MutableLiveData<Resource<Any?>>()
    private val orgDetails = MutableLiveData<Resource<OrgDetailsResponse?>>()
    private val bottomTabs = MutableLiveData<Resource<BottomTabsResponse?>>()
    private val fetchCards = MutableLiveData<Resource<FetchCardsResponseModel?>>()
    /**
     * Set to true at the start of `fetchUserData`, before any request goes out.
     */
    private val cloneCheck = MutableLiveData<Boolean>()
    private val disposables = CompositeDisposable()
    /**
     * Changed only through `setCardsFetched`; loading cards here does not set it.
     */
    private var cardsFetched = false
    private var cloneCheckDone = false

    fun observeOrgSettings(): LiveData<Resource<OrgSettingsResponse.OrgSettings?>> = orgSettings
    fun observeUserLoginDetails(): LiveData<Resource<Any?>> = userLoginDetails
    fun observeOrgDetails(): LiveData<Resource<OrgDetailsResponse?>> = orgDetails
    fun observeBottomTabs(): LiveData<Resource<BottomTabsResponse?>> = bottomTabs
    fun observeFetchCards(): LiveData<Resource<FetchCardsResponseModel?>> = fetchCards
    fun observerCloneCheck(): LiveData<Boolean> = cloneCheck

    fun setCardsFetched(done: Boolean) { cardsFetched = done }
    fun isCardsFetched(): Boolean = cardsFetched
    fun setCloneCheckDone(done: Boolean) { cloneCheckDone = done }
    fun isCloneCheckDone(): Boolean = cloneCheckDone

    fun isUserLoggedIn(): Boolean = dataManager.isLoggedIn()
    fun getDataManager(): DataManager = dataManager
    fun getCurrentUser(): UserBaseModel = dataManager.getCurrentUser()
    fun saveUtmData(model: UtmModel, referrerUrl: String) = dataManager.saveUtmData(model, referrerUrl)

    /** Nothing has to load before the first request, so the block runs at once. */
    fun runAfterInit(block: () -> Unit) = block()

    /** The ISO country of the SIM or network, else of the device locale, e.g. "IN". */
    fun getDeviceCountry(context: Context): String {
        // The `as?` cast yields null if the service is unavailable, which leads to the locale
        // fallback.
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // A blank SIM country falls back to the network's. For example, SIM "" with network "in"
        // gives "in", which is uppercased to "IN" below.
        val iso = telephony?.simCountryIso?.takeIf { it.isNotBlank() } ?: telephony?.networkCountryIso
        // If both are blank, the default locale's country is used; uppercasing with `Locale.ROOT`
        // keeps the letters stable under any device locale.
        return (iso?.takeIf { it.isNotBlank() } ?: Locale.getDefault().country).uppercase(Locale.ROOT)
    }

    /**
     * Sends the device id and the default time zone id (e.g. "Asia/Kolkata"); only the answer's
     * `data` part is published.
     */
    fun fetchOrgSettings(activity: Activity, orgId: Int, orgCode: String) =
        load(dataManager.fetchOrgSettings(orgId, orgCode, ValmeraApplication.getDeviceId(), TimeZone.getDefault().id),
            orgSettings) { it.data }

    /** The clone check has passed when this is called; the three answers come in order, an error ends the chain. */
    fun fetchUserData() {
        // Set synchronously, so this must be called on the main thread.
        cloneCheck.value = true
        // The org request starts inside the user success mapping, on the ui thread, and the tabs
        // request starts inside the org one. A user failure therefore sends neither of the others,
        // and an org failure skips the tabs. `also` passes each answer through unchanged to its
        // own LiveData.
        load(dataManager.fetchUserDetails(), userLoginDetails) { user ->
            user.also { load(dataManager.fetchOrgDetails(), orgDetails) { it.also { load(dataManager.fetchBottomTabs(), bottomTabs) } } }
        }
    }

    /**
     * Publishes the whole response, with no mapping.
     */
    fun fetchCards(query: String) = load(dataManager.fetchCards(query), fetchCards)

    /**
     * `onSuccess` runs on the ui scheduler just before the target is written, so it may itself
     * start further loads.
     */
    private fun <R, T> load(call: Single<R>, target: MutableLiveData<Resource<T>>, onSuccess: (R) -> T) {
        disposables.add(call.subscribeOn(schedulers.io()).observeOn(schedulers.ui()).subscribe(
            { target.value = Resource(ResourceStatus.SUCCESS, onSuccess(it), null) },
            { target.value = Resource(ResourceStatus.ERROR, null, it) }
        ))
    }

    /**
     * Identity mapping for calls whose answer is published as is; the target's type is the
     * nullable form of the answer.
     */
    private fun <T> load(call: Single<T>, target: MutableLiveData<Resource<T?>>) = load(call, target) { it }

    /**
     * Disposes every pending load, including the remaining links of the user chain.
     */
    override fun onCleared() = disposables.clear()
}
