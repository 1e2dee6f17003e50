package viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.ToolbarItem
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.common.InAppRoadblockResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.login_signup_otp.GuestLoginDetails
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails
import co.valmera.app.data.model.login_signup_otp.StudentLoginDetails
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails
import co.valmera.app.data.model.login_signup_otp.UserLoginDetails
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.offline.manager.OfflineManager
import co.valmera.app.utils.AppConstants
import com.google.gson.Gson
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import rebus.permissionutils.PermissionEnum
import resource.Resource
import result.ApiResult
import schedulers.SchedulerProvider

/**
 * The student home: its tabs, the home data (roadblocks, toolbar items, the app-sharing prompt,
 * the category chat flag), the sticky course card, joining a batch by code, the chat with the
 * tutor, the feedback check and the course checkout (coupon, gateways, cart). The tutor and parent
 * homes use it for their side drawer: the signed-in user's role details, the organisation's
 * details (with the drawer's options), the parent's chosen child and the student's survey.
 */
class MainViewModel(private val dataManager: DataManager, private val scheduler: SchedulerProvider) : ViewModel() {

    private val disposables = CompositeDisposable()
    private val gson = Gson()
    private val bottomTabs = MutableLiveData<Resource<Any?>>()
    private val roadblocks = MutableLiveData<Resource<Any?>>()
    private val chatDeeplink = MutableLiveData<Resource<Any?>>()
    private val batchCode = MutableLiveData<Resource<Any?>>()
    private val feedback = MutableLiveData<Resource<Any?>>()
    private val stickyCard = MutableLiveData<Resource<Any?>>()
    private val dismissCard = MutableLiveData<Resource<Any?>>()
    private val coupon = MutableLiveData<Resource<Any?>>()
    private val gateways = MutableLiveData<Resource<Any?>>()
    private val requestStatus = MutableLiveData<Resource<Any?>>()
    private val cart = MutableLiveData<Resource<Any?>>()
    private val openCategory = MutableLiveData<Boolean?>()
    private val toolbarItems = MutableLiveData<ApiResult<*>>()
    private val appSharing = MutableLiveData<ApiResult<*>>()

    fun getBottomTabsLiveData(): LiveData<Resource<Any?>> = bottomTabs
    fun getRoadblocksLiveData(): LiveData<Resource<Any?>> = roadblocks
    fun getChatDeeplinkLiveData(): LiveData<Resource<Any?>> = chatDeeplink
    fun getBatchCodeLiveData(): LiveData<Resource<Any?>> = batchCode
    fun getFeedbackLiveData(): LiveData<Resource<Any?>> = feedback
    fun getStickyCardLiveData(): LiveData<Resource<Any?>> = stickyCard
    fun getDismissCardLiveData(): LiveData<Resource<Any?>> = dismissCard
    fun getCouponLiveData(): LiveData<Resource<Any?>> = coupon
    fun getGatewaysLiveData(): LiveData<Resource<Any?>> = gateways
    fun getRequestStatusLiveData(): LiveData<Resource<Any?>> = requestStatus
    fun getCartLiveData(): LiveData<Resource<Any?>> = cart
    fun getOpenCategoryLiveData(): LiveData<Boolean?> = openCategory
    fun getToolbarItemsLiveData(): LiveData<ApiResult<*>> = toolbarItems
    fun getAppSharingLiveData(): LiveData<ApiResult<*>> = appSharing

    fun getDataManager(): DataManager = dataManager

    fun getUser(): UserBaseModel = dataManager.getCurrentUser()

    fun getOrganizationDetails(): OrganizationDetails? = dataManager.getOrganizationDetails()

    fun getPermissionEnums(vararg permissions: String): Array<PermissionEnum> =
        permissions.mapNotNull { PermissionEnum.fromManifestPermission(it) }.toTypedArray()

    fun fetchBottomTabs() = disposables.publish(bottomTabs, dataManager.fetchBottomTabs(), scheduler) {
        dataManager.updateReviewerStatus(it.data?.isReviewer ?: -1)
        it
    }

    /** Answer `data{roadblocks, toolbarItems, appSharing, isCategoryChatAllowed}`; each part feeds its own LiveData. */
    fun loadHomeData() = disposables.fetch(dataManager.fetchHomeData(), scheduler) { json ->
        val home = gson.fromJson(json.get("data"), HomeData::class.java) ?: return@fetch
        roadblocks.value = Resource(ResourceStatus.SUCCESS, InAppRoadblockResponseModel().also { it.data = home.roadblocks }, null)
        toolbarItems.value = ApiResult(home.toolbarItems != null, home.toolbarItems)
        appSharing.value = ApiResult(home.appSharing != null, home.appSharing)
        openCategory.value = home.isCategoryChatAllowed
    }

    fun fetchStickyCard() = disposables.publish(stickyCard, dataManager.fetchStickyCard(), scheduler) { it }

    fun dismissStickyCard() = disposables.publish(dismissCard, dataManager.dismissStickyCard(), scheduler) { it }

    /** The batch id as text ("0": the student is in the batch); a failure carries the code back. */
    fun verifyBatchCode(code: String) =
        disposables.publish(batchCode, dataManager.verifyBatchCode(code), scheduler, code) { it.dataString("batchId") }

    fun fetchBatchDetails(batchCode: String?) = batchCode?.let { verifyBatchCode(it) }

    /** The conversation id of the chat with the student's tutor. */
    fun startChatWithTutor() =
        disposables.publish(chatDeeplink, dataManager.startChatWithTutor(), scheduler) { it.dataString("conversationId") }

    /** Publishes SUCCESS only when a feedback request is pending. */
    fun checkFeedbackStatus() = disposables.fetch(dataManager.fetchCustomerFeedback(null), scheduler) {
        if (it.getCustomerFeedbackModel() != null) feedback.value = Resource(ResourceStatus.SUCCESS, it, null)
    }

    fun applyCoupon(couponCode: String?, courseStringArray: String?) =
        disposables.publish(coupon, dataManager.applyCoupon(couponCode, courseStringArray), scheduler) { it }

    fun fetchPaymentGateways(deeplink: DeeplinkModel?) =
        disposables.publish(gateways, dataManager.fetchPaymentGateways(deeplink ?: DeeplinkModel()), scheduler) { it }

    fun createCart(
        cartType: String?, gatewayCode: String?, courseList: List<Int>?, redemptionId: String?, amount: Long?,
        couponCode: String?, isCouponApplied: Int?, deliveryAddressId: Int?, returnUrl: String?,
        installmentId: Int?, installmentNumbers: List<Int>?, methodCode: String?, themeColor: String?
    ) {
        val body = gson.toJsonTree(mapOf(
            "cartType" to cartType, "gatewayCode" to gatewayCode, "courseList" to courseList,
            "redemptionId" to redemptionId, "amount" to amount, "couponCode" to couponCode,
            "isCouponApplied" to isCouponApplied, "deliveryAddressId" to deliveryAddressId, "returnUrl" to returnUrl,
            "installmentId" to installmentId, "installmentNumbers" to installmentNumbers, "methodCode" to methodCode,
            "themeColor" to themeColor
        )).asJsonObject
        disposables.publish(cart, dataManager.createCart(body), scheduler) { it }
    }

    fun resetCheckout(paramFive: String?) =
        disposables.publish(requestStatus, dataManager.resetCheckout(paramFive), scheduler) { it }

    fun logFunnelEvent(eventId: String, paramOne: Any?, paramTwo: Any?, paramThree: Any?, action: String?) {
        val body = gson.toJsonTree(mapOf("eventId" to eventId, "paramOne" to paramOne, "paramTwo" to paramTwo,
            "paramThree" to paramThree, "action" to action)).asJsonObject
        disposables.fetch(dataManager.logFunnelEvent(body), scheduler) {}
    }

    // Side drawer (DrawerBaseActivity)

    private val userAndOrgDetails = MutableLiveData<Resource<Any?>>()
    private val orgDetails = MutableLiveData<Resource<Any?>>()
    private val survey = MutableLiveData<Resource<Any?>>()
    private val refreshRequest = MutableLiveData<Boolean?>()

    fun observeUserAndOrgDetailsEvent(): LiveData<Resource<Any?>> = userAndOrgDetails
    fun observeOrgDetailsEvent(): LiveData<Resource<Any?>> = orgDetails
    fun observeSurveyEvent(): LiveData<Resource<Any?>> = survey
    fun observeRefreshRequestEvent(): LiveData<Boolean?> = refreshRequest

    val currentUser: UserBaseModel
        get() = dataManager.getUserLoginDetails()?.user ?: dataManager.getCurrentUser()

    fun isLoggedIn(): Boolean = dataManager.isLoggedIn()

    /** An AppConstants.UserRole value, -1 when nobody is signed in. */
    fun getUserType(): Int = dataManager.getCurrentUserType()

    fun isTutor(): Boolean = getUserType() == AppConstants.UserRole.TUTOR.value

    fun isParent(): Boolean = getUserType() == AppConstants.UserRole.PARENT.value

    fun isStudent(): Boolean = getUserType() == AppConstants.UserRole.STUDENT.value

    /** The role details when the user has that role, else empty ones (never null). */
    fun getTutorLoginInfo(): TutorLoginDetails = dataManager.getUserLoginDetails() as? TutorLoginDetails ?: TutorLoginDetails()

    fun getStudentLoginInfo(): StudentLoginDetails = dataManager.getUserLoginDetails() as? StudentLoginDetails ?: StudentLoginDetails()

    fun getParentLoginInfo(): ParentLoginDetails = dataManager.getUserLoginDetails() as? ParentLoginDetails ?: ParentLoginDetails()

    fun getGuestLoginInfo(): GuestLoginDetails = dataManager.getUserLoginDetails() as? GuestLoginDetails ?: GuestLoginDetails(-1)

    /** A parent with at least one linked child. */
    fun isStudentLinked(): Boolean = !getParentLoginInfo().children.isNullOrEmpty()

    fun getProfileImageUrl(): String? = currentUser.imageUrl

    /** A profile answer (`data.responseData`) as role details; null when it is not one. */
    fun fetchUserDetails(json: JsonObject): UserLoginDetails? = UserLoginDetails.parseUserDetails(json)

    fun setLocalUserDetails(details: UserLoginDetails?, org: OrgDetailsResponse?) {
        details?.let { dataManager.setUserLoginDetails(it) }
        org?.orgDetailsData?.organizationDetails?.let { setOrgDetailsToLocal(it) }
    }

    /** Fetches the profile and the organisation's details, stores both, then asks the drawer to refresh. */
    fun fetchUserAndOrgDetails() {
        val both = Single.zip(dataManager.fetchUserDetails(), dataManager.fetchOrgDetails(),
            BiFunction { user: JsonObject, org: OrgDetailsResponse -> user to org })
        disposables.publish(userAndOrgDetails, both, scheduler) { (user, org) ->
            setLocalUserDetails(fetchUserDetails(user), org)
            orgDetails.value = Resource(ResourceStatus.SUCCESS, org, null)
            refreshRequest.value = true
            null
        }
    }

    fun getOrgDetailsFromLocal(): OrganizationDetails? = dataManager.getOrganizationDetails()

    fun getOrgDetails(): OrganizationDetails? = dataManager.getOrganizationDetails()

    fun setOrgDetailsToLocal(org: OrganizationDetails) = dataManager.setOrganizationDetails(org)

    /** Whatever answers [getOrgDetails]: this view model. */
    fun getOrgDetailsProvider(): MainViewModel = this

    fun getSelectedChild(): Int = dataManager.getSelectedChild()

    fun updateSelectedChild(studentId: Int) = dataManager.setSelectedChild(studentId)

    /** 1 when the organisation shows the moving text watermark. */
    fun getRevolveShowStatus(): Int = getOrgDetailsFromLocal()?.revolveShowStatus ?: 0

    /** Online player events of a signed-in tutor: this build has no online player to listen to. */
    fun subscribeToOnlinePlayer() {}

    /** Offline downloads to sync for a student: only the tutor and parent homes have the drawer that calls it, so nothing to do. */
    fun observeOfflineSyncChanges(manager: OfflineManager?) {}

    /** The organisation asked for logging: Logcat logging goes on. */
    fun enableTimberLogging() {
        ValmeraApplication.logCat = true
    }

    fun setWebSocketEnabled(enabled: Int?) = dataManager.setWebSocketEnabled(enabled)

    fun fetchActiveSurveys() = disposables.publish(survey, dataManager.fetchActiveSurvey(), scheduler) { it }

    override fun onCleared() = disposables.clear()

    private fun JsonObject.dataString(key: String): String? =
        getAsJsonObject("data")?.get(key)?.takeUnless { it.isJsonNull }?.asString

    private class HomeData {
        var roadblocks: ArrayList<InAppRoadblockResponseModel.InAppRoadblockDataModel>? = null
        var toolbarItems: ArrayList<ToolbarItem>? = null
        var appSharing: AppSharingData? = null
        var isCategoryChatAllowed: Boolean? = null
    }
}
