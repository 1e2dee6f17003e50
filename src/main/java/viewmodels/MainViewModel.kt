package viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.model.base.ToolbarItem
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.common.InAppRoadblockResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import com.google.gson.Gson
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import rebus.permissionutils.PermissionEnum
import resource.Resource
import result.ApiResult
import schedulers.SchedulerProvider

/**
 * The student home: its tabs, the home data (roadblocks, toolbar items, the app-sharing prompt,
 * the category chat flag), the sticky course card, joining a batch by code, the chat with the
 * tutor, the feedback check and the course checkout (coupon, gateways, cart).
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
