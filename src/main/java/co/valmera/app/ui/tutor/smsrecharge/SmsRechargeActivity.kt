/*
 * Lets a tutor top up either SMS credits or live-class duration, with the boolean `live` intent
 * extra choosing the mode and the same buttons and summary rows serving both. onCreate may first
 * hand off to a help-and-support deeplink. It then checks permission and asks the injected
 * presenter to fetch the matching details, which the showLiveDetails or showSmsDetails callback
 * stores before filling the labels and resetting the amount. The quick-add and clear buttons
 * change etCount, which every calculation reads through enteredAmount, and then redraw the cost,
 * tax and total. Submitting computes the payable sum, opens CommonOnlinePayActivity under request
 * code 6009, and on a successful result passes the payment id, amount and count to the presenter,
 * whose success callback closes the screen with RESULT_OK.
 */
package co.valmera.app.ui.tutor.smsrecharge

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel.SmsDetailsData
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.utils.CurrencyFormatter
import databinding.ActivitySmsRechargeBinding
import helpers.DeeplinkNavigator
import java.util.Locale
import javax.inject.Inject
import smsrechargemvp.Presenter
import smsrechargemvp.RechargeView
import utils.ViewUtils

/**
 * Acts as the RechargeView for the presenter, which is attached in initPresenter and detached in
 * onDestroy.
 */
class SmsRechargeActivity : BaseActivity(), RechargeView {

    @Inject
    lateinit var presenter: Presenter<RechargeView>

    /**
     * Set by showSmsDetails; the non-live handlers unwrap it with !! once detailsLoaded is true.
     */
    private var smsDetails: SmsDetailsData? = null
    /**
     * Set by showLiveDetails; the live handlers dereference minimumLive, perLiveCost and tax from
     * its data with !!.
     */
    private var liveStream: LiveStreamResponseModel? = null
    /**
     * Read fresh from the text field on each access, so it also reflects typed edits: empty text
     * gives 0 and "12" gives 12.
     */
    private val enteredAmount: Long
        get() {
            return if (TextUtils.isEmpty(binding.etCount.text)) 0 else binding.etCount.text.toString()
                .toLong()
        }
    /**
     * Set once from the intent in onCreate; it selects which details field and which summary
     * method every handler uses.
     */
    private var live: Boolean = false
    private lateinit var binding: ActivitySmsRechargeBinding
    /** The buttons work on the details, so they wait until these have loaded. */
    private val detailsLoaded: Boolean
        get() = if (live) liveStream?.data != null else smsDetails != null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySmsRechargeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The presenter must be injected and attached here, because the redirect and permission
        // checks below call it.
        initPresenter()
        if (presenter.shouldRedirectToHelpAndSupport()) {
            presenter.getOrganizationDetails()?.helpAndSupport?.deeplink?.let {
                DeeplinkNavigator.navigate(
                    this@SmsRechargeActivity,
                    it,
                    presenter.getLoggedInUser().type
                )
            }
            // Finishes whether or not a deeplink was found, and returns so no listeners are set
            // and no fetch starts.
            finish()
            return
        }
        live = intent.getBooleanExtra("live", false)
        setupClickListeners()
        // Without permission the screen closes before any fetch, so neither details callback runs.
        if (presenter.hasRechargePermission()) {
            if (live) {
                presenter.fetchLiveDetails()
            } else presenter.fetchSmsDetails()
        } else {
            showToast(getString(R.string.no_permission))
            finish()
        }
    }

    private fun initPresenter() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    private fun setupToolbar(isLiveClasses: Boolean) {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        // Not null here because the toolbar was just installed as the action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        if (isLiveClasses) {
            supportActionBar!!.setTitle(getString(R.string.recharge_live))
        } else {
            supportActionBar!!.setTitle(getString(R.string.sms_recharge_header))
        }
    }

    private fun setupClickListeners() {
        setupToolbar(live)
        binding.tvAddMinimum.setOnClickListener { if (detailsLoaded) addMinimumAmount(it) }
        binding.tvAddDouble.setOnClickListener { if (detailsLoaded) addDoubleMinimumAmount(it) }
        binding.tvAddMultiple.setOnClickListener { if (detailsLoaded) addQuadrupleMinimumAmount(it) }
        binding.tvClear.setOnClickListener { if (detailsLoaded) clearAmount(it) }
        binding.btnRecharge.setOnClickListener { if (detailsLoaded) submitRecharge(it) }
    }

    /**
     * Adds one minimum block to what is already entered: with 30 typed and a minimum of 10 the
     * field becomes 40, then the summary is redrawn.
     */
    private fun addMinimumAmount(v: View?) {
        if (live) {
            // The details have loaded: the listener waits for them.
            binding.etCount.setText((enteredAmount + liveStream?.data?.minimumLive!!).toString())
            updateLiveSummary()
        } else {
            binding.etCount.setText((enteredAmount + smsDetails!!.minimumSMS).toString())
            updateSmsSummary()
        }
    }

    private fun addDoubleMinimumAmount(v: View?) {
        if (live) {
            binding.etCount.setText((enteredAmount + liveStream?.data?.minimumLive!! * 2).toString())
            updateLiveSummary()
        } else {
            binding.etCount.setText((enteredAmount + smsDetails!!.minimumSMS * 2).toString())
            updateSmsSummary()
        }
    }

    /**
     * The live branch adds four minimums and the SMS branch five, the same multipliers that
     * showLiveDetails and showSmsDetails print on this button.
     */
    private fun addQuadrupleMinimumAmount(v: View?) {
        if (live) {
            binding.etCount.setText((enteredAmount + liveStream?.data?.minimumLive!! * 4).toString())
            updateLiveSummary()
        } else {
            binding.etCount.setText((enteredAmount + smsDetails!!.minimumSMS * 5).toString())
            updateSmsSummary()
        }
    }

    private fun clearAmount(v: View?) {
        // Emptying the field makes enteredAmount 0, so the summary shows zeros and the clear
        // button turns grey.
        binding.etCount.text = null
        if (live) {
            updateLiveSummary()
        } else {
            updateSmsSummary()
        }
    }

    private fun submitRecharge(v: View?) {
        // An empty or zero amount is rejected before any cost is computed.
        if (enteredAmount == 0L) {
            onError(R.string.select_non_zero_value)
        } else if (live) {
            // The floor is the outstanding negative credits plus one minimum block:
            // negativeCredits 3 and minimumLive 10 give 13, so an entry of 12 is refused.
            val minimumAmount = (liveStream?.data?.negativeCredits?.toLong() ?: 0L) + liveStream?.data?.minimumLive!!
            Log.d("mincredits", minimumAmount.toString())
            if (enteredAmount < minimumAmount) {
                showError(getString(R.string.minimun_recharge_should_be_of, minimumAmount))
            } else {
                // Cost and tax are each rounded to cents before adding, as in updateLiveSummary:
                // 20 units at 1.5 give 30.00, 18 percent tax adds 5.40, and the 35.40 total is
                // sent as 3540 after multiplying by 100.
                val costPrice = roundToTwoDecimals(enteredAmount * liveStream?.data?.perLiveCost!!)
                val finalAmount = (costPrice + roundToTwoDecimals((costPrice * liveStream?.data?.tax!!) / 100f))
                startPayment((finalAmount * 100).toLong(), enteredAmount, "Live Recharge")
            }
        } else {
            // The SMS branch derives cost and tax the same way but passes the total to
            // startPayment without multiplying it by 100.
            val costPrice = enteredAmount * smsDetails!!.perSmsCost
            val finalAmount = costPrice + roundToTwoDecimals((costPrice * smsDetails!!.tax!!) / 100)
            startPayment((finalAmount).toLong(), enteredAmount, "SMS Recharge")
        }
    }

    // Rounds to two decimals, formatted in Locale.US so that it parses back whatever the device's locale
    private fun roundToTwoDecimals(n: Float): Float = String.format(
        Locale.US, "%.2f", n
    ).toFloat()

    /**
     * The count travels as PARAM_ID so onActivityResult can read it back, and 6009 is the request
     * code that method matches.
     */
    private fun startPayment(amount: Long, id: Long, idLabel: String) {
        Log.d("amount", amount.toString())
        startActivityForResult(
            Intent(this, CommonOnlinePayActivity::class.java).putExtra(
                "PARAM_AMOUNT", amount
            ).putExtra("PARAM_ID", id.toString())
                .putExtra("PARAM_ID_LABEL", idLabel),
            6009
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK for this screen's payment request is handled; any other result is
        // ignored without a message.
        if ((requestCode == 6009) && (Activity.RESULT_OK == resultCode)) {
            val paymentId = data?.getStringExtra("PARAM_RAZORPAY_ID")
            // A result with no payment id is reported as an error, and nothing is sent to the
            // presenter.
            if (data == null || paymentId == null) {
                onError(R.string.error_occured)
                return
            }
            // Prefers the count echoed back in PARAM_ID and falls back to the field's current
            // value when it is missing or not a number.
            val count = data.getStringExtra("PARAM_ID")?.toLongOrNull() ?: enteredAmount
            // The amount forwarded comes from the result intent and defaults to 0 when absent.
            if (live) presenter.rechargeLive(
                paymentId,
                data.getLongExtra("PARAM_AMOUNT", 0),
                count
            )
            else presenter.rechargeSms(
                paymentId,
                data.getLongExtra("PARAM_AMOUNT", 0),
                count
            )
        }
    }

    override fun onDestroy() {
        // Pairs with the onAttach call in initPresenter.
        presenter.onDetach()
        super.onDestroy()
    }

    override fun showLiveDetails(liveStreamData: LiveStreamResponseModel) {
        // Stored first, because detailsLoaded and every live handler read this field.
        liveStream = liveStreamData
        binding.tvRemainingLabel.text = getString(R.string.duration_left)
        binding.tvRemaining.text = liveStream?.data?.durationLeft
        binding.tvAddMinimum.text = String.format("+ %d", liveStream?.data?.minimumLive)
        binding.tvAddDouble.text = String.format("+ %d", liveStream?.data?.minimumLive!! * 2)
        binding.tvAddMultiple.text = String.format("+ %d", liveStream?.data?.minimumLive!! * 4)
        binding.tvDescription.text = liveStream?.data?.text
        // Resets the amount and the summary rows to zero so that each load starts from an empty
        // entry.
        binding.tvCount.setText("0")
        binding.tvTotalAmount.setText("0")
        binding.tvCost.setText("0")
        binding.tvTaxAmount.setText("0")
        binding.etCount.text = null
        binding.btnRecharge.text = getString(R.string.recharge)
        binding.tvTotalLabel.text = getString(R.string.total_duration_in_hrs)
        // The GST row is updated only when tax is present: a positive rate shows it with the
        // percentage, and zero hides it.
        liveStream?.data?.tax?.toFloat()?.let { tax ->
            binding.llGst.visibility = ViewUtils.toVisibility(tax > 0f)
            if (tax > 0f) {
                binding.tvGstPercent.text = getString(R.string.gst_percent, tax)
            }
        }
        updateLiveSummary()
    }

    override fun showSmsDetails(smsDetails: SmsDetailsData?) {
        this.smsDetails = smsDetails
        binding.tvRemainingLabel.text = getString(R.string.sms_left)
        binding.tvRemaining.text = smsDetails!!.smsLeft.toString()
        binding.tvAddMinimum.text = String.format("+ %d", smsDetails.minimumSMS)
        binding.tvAddDouble.text = String.format("+ %d", smsDetails.minimumSMS * 2)
        binding.tvAddMultiple.text = String.format("+ %d", smsDetails.minimumSMS * 5)
        binding.tvDescription.text = smsDetails.text
        binding.tvCount.setText("0")
        binding.tvTotalAmount.setText("0")
        binding.tvCost.setText("0")
        binding.tvTaxAmount.setText("0")
        binding.etCount.text = null
        binding.btnRecharge.text = getString(R.string.recharge)
        binding.tvTotalLabel.text = getString(R.string.total_sms)
        // Here tax is unwrapped with !!, so the GST row is always either shown or hidden.
        if (smsDetails.tax!! > 0f) {
            binding.llGst.visibility = View.VISIBLE
            binding.tvGstPercent.text = getString(R.string.gst_percent, smsDetails.tax)
        } else {
            binding.llGst.visibility = View.GONE
        }
        updateSmsSummary()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            // Makes the toolbar's up arrow behave like the back button.
            this.onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onSmsRechargeSuccess() {
        showToast(getString(R.string.sms_recharge_success))
        // RESULT_OK tells the caller the recharge went through; onLiveRechargeSuccess does the
        // same.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onLiveRechargeSuccess() {
        showToast(getString(R.string.live_stream_recharge_success))
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    private fun updateLiveSummary() {
        binding.tvCount.setText(enteredAmount.toString())
        // The cost is rounded to cents and the tax is taken from that rounded cost, so the rows
        // add up: 20 units at 1.5 with 18 percent tax give 30.0, 5.4 and 35.4.
        roundToTwoDecimals(enteredAmount * liveStream?.data?.perLiveCost!!).also {
            val r = roundToTwoDecimals((liveStream?.data?.tax!! * it) / 100)
            binding.tvCost.setText(CurrencyFormatter.getInstance().formatValue("$it"))
            binding.tvTaxAmount.setText(CurrencyFormatter.getInstance().formatValue("$r"))
            binding.tvTotalAmount.setText(CurrencyFormatter.getInstance().formatValue("${it + r}"))
            roundToTwoDecimals(it + r).also { amount ->
                binding.btnRecharge.text = getString(
                    R.string.recharge_for,
                    CurrencyFormatter.getInstance().formatValue("$amount", 2)
                )
            }
        }
        // The clear button is grey when the amount is zero and primary-coloured otherwise.
        if (enteredAmount == 0L) {
            binding.tvClear.setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText))
        } else binding.tvClear.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
    }

    private fun updateSmsSummary() {
        binding.tvCount.setText(enteredAmount.toString())
        (enteredAmount * smsDetails!!.perSmsCost).div(100).also {
            val r = roundToTwoDecimals((smsDetails!!.tax!! * it) / 100)
            binding.tvCost.setText(CurrencyFormatter.getInstance().formatValue("$it", 0))
            binding.tvTaxAmount.setText(CurrencyFormatter.getInstance().formatValue("$r"))
            binding.tvTotalAmount.setText(CurrencyFormatter.getInstance().formatValue("${it + r}"))
            (it + r).also { amount ->
                binding.btnRecharge.text = getString(
                    R.string.recharge_for,
                    CurrencyFormatter.getInstance().formatValue("$amount", 2)
                )
            }
        }
        if (enteredAmount == 0L) {
            binding.tvClear.setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText))
        } else binding.tvClear.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
    }
}
