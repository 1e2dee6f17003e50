package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.tabs.StudyMaterialTabModel
import co.valmera.app.utils.AppConstants
import data.DataManager
import extensions.isFlagOn
import io.reactivex.disposables.CompositeDisposable
import resource.Resource
import schedulers.SchedulerProvider
import viewmodels.publish

/**
 * The recharge of SMS, e-mail and live-hour credits, paid online and / or with coins: the balances, each type's
 * price and coins, and the completed recharge. The screen keeps its amounts here ([amountPaise] in whole rupees
 * until the payment screen reports the paise paid).
 */
class CommonRechargeViewModel(private val dataManager: DataManager, private val scheduler: SchedulerProvider) : ViewModel() {

    private val disposables = CompositeDisposable()
    private val header = MutableLiveData<Resource<*>>()
    private val sms = MutableLiveData<Resource<*>>()
    private val email = MutableLiveData<Resource<*>>()
    private val live = MutableLiveData<Resource<*>>()
    private val smsPayment = MutableLiveData<Resource<*>>()
    private val emailPayment = MutableLiveData<Resource<*>>()
    private val livePayment = MutableLiveData<Resource<*>>()

    val headerLiveData: LiveData<Resource<*>> = header
    val smsLiveData: LiveData<Resource<*>> = sms
    val emailLiveData: LiveData<Resource<*>> = email
    val liveLiveData: LiveData<Resource<*>> = live
    val smsPaymentLiveData: LiveData<Resource<*>> = smsPayment
    val emailPaymentLiveData: LiveData<Resource<*>> = emailPayment
    val livePaymentLiveData: LiveData<Resource<*>> = livePayment

    var razorpayId: String? = null
    var rechargeId: Long? = null
    var amountPaise: Long = 0
    var coinsPaise: Long? = 0
    var coinsDiscountInRs: Long? = 0
    var totalPrice: Long = 0
    var coinsToUse: Long = 0
    var availableCoins: Long? = null
    var selectedType: String? = null
    var preselectedType: String? = "sms"
    var primaryTab: StudyMaterialTabModel? = null
    var secondaryTab: StudyMaterialTabModel? = null
    var lastTab: StudyMaterialTabModel? = null

    /** What is left to pay online. */
    val rechargeAmount: Long get() = amountPaise

    /** The coins the chosen quantity costs, at most the coins held. */
    val coinsAmount: Long get() = totalPrice

    /** International organisations recharge through help and support (the in-app checkout charges in rupees). */
    val shouldOpenDeeplink: Boolean get() = organizationDetails?.isInternational.isFlagOn()

    val organizationDetails: OrganizationDetails? get() = dataManager.getOrganizationDetails()

    val launchSource: UserBaseModel get() = dataManager.getCurrentUser()

    /** Only tutors recharge. */
    fun hasPermission(): Boolean = dataManager.getCurrentUserType() == AppConstants.UserRole.TUTOR.value

    fun loadDefaults() = disposables.publish(header, dataManager.fetchRechargeHeader(), scheduler) { it }

    fun onTypeSelected(type: String?) {
        when (type) {
            "sms", "email" -> disposables.publish(if (type == "sms") sms else email, dataManager.fetchMessageCredits(type), scheduler) { it }
            "live" -> disposables.publish(live, dataManager.fetchLiveCredits(), scheduler) { it }
        }
    }

    fun completeRecharge(type: String?) {
        val target = when (type) {
            "sms" -> smsPayment
            "email" -> emailPayment
            "live" -> livePayment
            else -> return
        }
        disposables.publish(target, dataManager.completeRecharge(type, razorpayId, amountPaise, rechargeId, coinsPaise, coinsToUse), scheduler) { it }
    }

    override fun onCleared() = disposables.clear()
}
