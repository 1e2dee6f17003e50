/*
 * Collects payment parameters from the launching Intent, opens a Razorpay checkout with them and
 * returns the outcome to the caller as an activity result. onCreate copies extras into fields and
 * picks one of three launch shapes, which differ in how the amount is passed and where the notes
 * come from. initPresenter must run first because openCheckout reads the user's email, mobile and
 * organisation from the presenter. openCheckout assembles the options JSON from those fields and
 * opens the checkout. The SDK then calls onPaymentSuccess or onPaymentError, which set the result,
 * finish and log a course payment analytics event.
 */
package co.valmera.app.ui.common.utils

import android.content.Intent
import android.os.Build
import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import com.razorpay.Checkout
import com.razorpay.PaymentResultListener
import logging.AppLogger
import org.json.JSONObject
import analytics.Analytics
import base.AnnouncementPresenterBase
import base.OnlinePayView
import javax.inject.Inject
import utils.ViewUtils

class CommonOnlinePayActivity : BaseActivity(), PaymentResultListener {

    /**
     * Amount in the smallest currency unit, passed to checkout unchanged; trackCoursePayment
     * divides it by 100 for analytics.
     */
    private var amount: Long = 0
    private var id: String? = null
    private var idLabel: String? = null
    private var timeout: String? = null
    private var gatewayKey: String? = null
    private var gatewayNotes: String? = null
    private var prefillData: String? = null
    private var gatewayConfig: String? = null
    private var orgImageUrl: String? = null
    private var utilNotesData: String? = null
    private var razorpayKey: String? = null
    private var isTbCourse: Boolean? = null
    private var isCouponApplied: Int? = null
    private var couponCode: String? = null
    private var redemptionId: String? = null
    private var courseId: String? = null
    /**
     * Set from INSTALLMENT_ID with -1 as the fallback. In analytics, a non-null value alone marks
     * the payment as an installment, while the notes include it only if ViewUtils.isValidInt
     * accepts it.
     */
    private var installmentId: Int? = null
    private var installmentNumbers: ArrayList<Int>? = null
    private var gatewayOrderId: String? = null
    private var courseName : String? = null
    private var state: String? = null

    @Inject
    lateinit var presenter: AnnouncementPresenterBase<OnlinePayView>

    companion object {
        // Tag for the AppLogger calls in the two payment callbacks.
        val TAG: String = CommonOnlinePayActivity::class.java.simpleName
    }


    /**
     * Logs nothing unless courseId is set. courseId must parse as an Int, otherwise toInt throws
     * and the calling callback's catch block logs the exception.
     */
    fun trackCoursePayment(paymentMethod : String) {
        courseId?.let {
            val attributesMap = HashMap<String, Any>()
            attributesMap["course_id"] = it.toInt()
            courseName?.let { course_name->
                attributesMap["course_name"] = course_name
            }
            // Integer division to whole rupees, e.g. 49950 becomes 499; zero or negative amounts
            // are reported as 0.
            attributesMap["amount"] = if(amount>0){ amount/100 }else{  0L }
            attributesMap["is_coupon_applied"] = ViewUtils.intFlagValue(isCouponApplied)
            attributesMap["is_installment"] = installmentId != null
            couponCode?.let {
                attributesMap["coupon_code"] = it
            }
            attributesMap["state"] = state ?: ""
            isTbCourse?.let {
                attributesMap["TB_course"] = ViewUtils.booleanFlagValue(it)
            }

            var event = "course_payment_successful"

            // Only the exact string "Purchase failed" selects the failed event; any other value is
            // reported as successful.
            if(paymentMethod == "Purchase failed" ){
                event = "course_payment_failed"
            }

            Analytics.logEvent(event, attributesMap, this)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_online_pay)
        initPresenter()

        // Optional checkout settings are copied only when present, so absent extras leave the
        // fields null and openCheckout falls back to its defaults.
        if(intent.hasExtra("PARAM_TIMEOUT")) { timeout = intent.getStringExtra("PARAM_TIMEOUT") }
        if(intent.hasExtra("PARAM_GATEWAY_KEY")) { gatewayKey = intent.getStringExtra("PARAM_GATEWAY_KEY") }
        if(intent.hasExtra("PARAM_GATEWAY_NOTES")) { gatewayNotes = intent.getStringExtra("PARAM_GATEWAY_NOTES") }
        if(intent.hasExtra("PARAM_PREFILL_DATA")) { prefillData = intent.getStringExtra("PARAM_PREFILL_DATA") }
        if(intent.hasExtra("PARAM_GATEWAY_CONFIG")) { gatewayConfig = intent.getStringExtra("PARAM_GATEWAY_CONFIG") }
        if(intent.hasExtra("PARAM_RAZORPAY_KEY")) { razorpayKey = intent.getStringExtra("PARAM_RAZORPAY_KEY") }
        if(intent.hasExtra("ORG_IMAGE_URL")) { orgImageUrl = intent.getStringExtra("ORG_IMAGE_URL") }
        if(intent.hasExtra("PARAM_IS_TB_COURSE")) { isTbCourse = intent.getBooleanExtra("PARAM_IS_TB_COURSE", false)}
        // First launch shape: the amount arrives as a Long together with an id and its label. Only
        // this branch reads course, state, installment and coupon extras.
        if(intent.hasExtra("PARAM_AMOUNT") && intent.hasExtra("PARAM_ID") && intent.hasExtra("PARAM_ID_LABEL")) {
            amount = intent.getLongExtra("PARAM_AMOUNT", 0)
            id = intent.getStringExtra("PARAM_ID")
            idLabel = intent.getStringExtra("PARAM_ID_LABEL")

            // The comparison ignores case, and a null label compares unequal, so coupon extras are
            // read only for cart orders labelled orderId.
            if(idLabel.equals("orderId", true)) {
                isCouponApplied = intent.getIntExtra("PARAM_IS_COUPON_APPLIED", 0)
                couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
                redemptionId = intent.getStringExtra("PARAM_REDEMPTION_ID")
            }

            if(intent.hasExtra("PARAM_COURSE_ID")) { courseId = intent.getStringExtra("PARAM_COURSE_ID") }
            if(intent.hasExtra("PARAM_COURSE_NAME")) { courseName = intent.getStringExtra("PARAM_COURSE_NAME") }
            if(intent.hasExtra("PARAM_STATE")) { state = intent.getStringExtra("PARAM_STATE") }
            if(intent.hasExtra("INSTALLMENT_ID")) { installmentId = intent.getIntExtra("INSTALLMENT_ID",-1) }
            if(intent.hasExtra("INSTALLMENT_NUMBERS")) { installmentNumbers = intent.getIntegerArrayListExtra("INSTALLMENT_NUMBERS") }
            if(intent.hasExtra("PARAM_GATEWAY_ORDER_ID")) { gatewayOrderId = intent.getStringExtra("PARAM_GATEWAY_ORDER_ID") }

            openCheckout(amount)

        } else if(intent.hasExtra("PARAM_AMOUNT") && intent.hasExtra("PARAM_UTIL_PAYMENT_DATA")) {
            amount = intent.getStringExtra("PARAM_AMOUNT")?.toLong() ?: 0
            idLabel = intent.getStringExtra("PARAM_ID_LABEL")
            if(intent.hasExtra("PARAM_GATEWAY_ORDER_ID")) { gatewayOrderId = intent.getStringExtra("PARAM_GATEWAY_ORDER_ID") }
            openCheckout(amount)

        } else if(intent.hasExtra("PARAM_AMOUNT") && intent.hasExtra("PARAM_UTIL_NOTES_DATA")) {
            amount = intent.getStringExtra("PARAM_AMOUNT")?.toLong() ?: 0
            idLabel = intent.getStringExtra("PARAM_ID_LABEL")
            if(intent.hasExtra("PARAM_GATEWAY_ORDER_ID")) { gatewayOrderId = intent.getStringExtra("PARAM_GATEWAY_ORDER_ID") }
            utilNotesData = intent.getStringExtra("PARAM_UTIL_NOTES_DATA")
            openCheckout(amount)

        } else {
            showToast(getString(R.string.error_loading_try_again))
            finish()
        }

    }

    /**
     * Injection must happen before any presenter use, which is why onCreate calls this before
     * opening checkout.
     */
    fun initPresenter() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    fun openCheckout(amount: Long) {
        val checkout = Checkout()

        try {
            // razorpayKey takes precedence over gatewayKey; if both are empty, no key is set on
            // the Checkout.
            if (ViewUtils.isNotEmpty(razorpayKey)) {
                checkout.setKeyID(razorpayKey)
            } else if (ViewUtils.isNotEmpty(gatewayKey)) {
                checkout.setKeyID(gatewayKey)
            }
            val options = JSONObject()
            options.put("name", getString(R.string.app_name))
            options.put("currency", "INR")
            options.put("amount", amount)

            // Makes the prefilled email and contact non-editable in the checkout form.
            val readOnlyObj = JSONObject()
            readOnlyObj.put("email", true)
            readOnlyObj.put("contact", true)
            options.put("readonly", readOnlyObj)

            // checkout theme colour as a hex string
            val theme = JSONObject()
            theme.put("color", String.format("#%06X", 0x060068))
            options.put("theme", theme)

            // A caller-supplied prefill JSON replaces the presenter's stored email and mobile
            // entirely.
            if (ViewUtils.isNotEmpty(prefillData)) {
                options.put("prefill", JSONObject(prefillData ?: ""))
            } else {
                val prefillObj = JSONObject()
                prefillObj.put("email", presenter.getUserEmail())
                prefillObj.put("contact", presenter.getUserMobile())
                options.put("prefill", prefillObj)
            }

            if(ViewUtils.isNotEmpty(gatewayConfig)) {
                options.put("config", JSONObject(gatewayConfig ?: ""))
            }

            if(ViewUtils.isNotEmpty(timeout)) { options.put("timeout", timeout?.toInt()) }

            // Notes come from exactly one source, in priority order: gatewayNotes, then
            // utilNotesData, then the object built below.
            if (ViewUtils.isNotEmpty(gatewayNotes)) {
                options.put("notes", JSONObject(gatewayNotes ?: ""))

            } else if (ViewUtils.isNotEmpty(utilNotesData)) {
                utilNotesData?.apply {
                    options.put("notes", JSONObject(this))
                }

            } else {
                val notesObj = JSONObject()
                // Stores the id under its label, e.g. label orderId and id 123 give
                // {"orderId":"123"}. In the string-amount shapes id is null, and org.json drops
                // the key.
                idLabel?.let { notesObj.put(it, id) }

                 if (idLabel.equals("orderId", true)) {

                     notesObj.put("type","cart")
                     notesObj.put("isCouponApplied",isCouponApplied)
                     notesObj.put("redemptionId",redemptionId)
                     notesObj.put("couponCode",couponCode)

                }

                notesObj.put("orgId", presenter.getOrganizationDetails()?.orgId)
                notesObj.put("userId", presenter.getCurrentUser().id)
                notesObj.put("orgCode", presenter.getOrganizationDetails()?.orgCode)
                notesObj.put("deviceType", "Android - ${Build.VERSION.SDK_INT}")
                notesObj.put("Api-Version", "43")
                state?.let {
                    notesObj.put("state", it)
                }


                val utilPaymentData = intent.getStringExtra("PARAM_UTIL_PAYMENT_DATA")
                utilPaymentData?.apply {
                    notesObj.put("metadata", this)
                }
                if (installmentId?.let { ViewUtils.isValidInt(it) } == true){
                    notesObj.put("installmentId",installmentId)
                }
                installmentNumbers?.apply {
                    // Sent as the list's text form, e.g. [1, 2], not as a JSON array.
                    notesObj.put("installmentNumbers",this.toString())
                }
                options.put("notes", notesObj)
            }

            // Read in every launch shape, so the order id is attached whichever source the notes
            // came from.
            if (ViewUtils.isNotEmpty(gatewayOrderId)) {
                 options.put("order_id",gatewayOrderId)
            }

            if(ViewUtils.isNotEmpty(orgImageUrl)) { options.put("image", orgImageUrl) }
            else { checkout.setImage(R.mipmap.ic_launcher) }

            checkout.setImage(R.mipmap.ic_launcher)
            checkout.setFullScreenDisable(true)
            checkout.open(this, options)

        } catch (e: Exception) {
            showToast(getString(R.string.error_in_payment) + e.message)
            e.printStackTrace()
        }
    }

    /**
     * Releases the view attached in initPresenter before the activity is torn down.
     */
    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    override fun onPaymentSuccess(razorpayPaymentId: String?) {
        try {
            // Returns the amount, the payment id from the SDK and the original id. finish does not
            // stop this method, so tracking still runs afterwards.
            setResult(RESULT_OK, Intent().putExtra("PARAM_AMOUNT", amount).putExtra("PARAM_RAZORPAY_ID", razorpayPaymentId).putExtra("PARAM_ID", id))
            finish()
            trackCoursePayment("Purchase successful")
        } catch (e: Exception) {
            AppLogger.logException(TAG, "Exception in Razorpay onPaymentSuccess", e)
        }
    }

    override fun onPaymentError(errorCode: Int, response: String?) {
        try {
            // The error code goes back as a String extra, together with the raw response text.
            setResult(RESULT_CANCELED, Intent().putExtra("PARAM_ERROR_CODE", "$errorCode").putExtra("PARAM_ERROR_JSON", response))
            finish()
            trackCoursePayment("Purchase failed")
        } catch (e: java.lang.Exception) {
            AppLogger.logException(TAG, "Exception in Razorpay onPaymentError", e)
        }
    }
}
