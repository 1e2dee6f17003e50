/*
 * Runs a recharge screen where the user picks one of up to three credit types ("sms", "email",
 * "live"), enters a quantity, sees base price, GST and a coin discount, and pays. onCreate gates
 * entry on a deeplink flag and a permission check, reads tab definitions from intent JSON,
 * attaches LiveData observers and builds the UI. Detail results from the view model reach
 * bindRechargeDetails, which rewires the quick-add, reset and coin listeners around the latest
 * model, and every change recomputes a summary that writes the money fields on the shared view
 * model. The recharge button sends the amount to CommonOnlinePayActivity through a result
 * launcher, and its result triggers completeRecharge, whose success closes the screen.
 */
package co.valmera.app.ui.tutor.commonrecharge

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.credit.HeaderData
import co.valmera.app.data.model.credit.RechargeHeaderData
import co.valmera.app.data.model.liveClasses.FetchLiveStreamData
import co.valmera.app.data.model.sms.SmsDetailsModel
import co.valmera.app.data.model.tabs.StudyMaterialTabModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.utils.CurrencyFormatter
import co.valmera.app.utils.ImageUtils
import com.google.gson.Gson
import databinding.CommonRechargeBinding
import extensions.hasText
import extensions.toVisibility
import java.util.Locale
import helpers.DeeplinkNavigator
import resource.Resource
import viewmodel.CommonRechargeViewModel

class CommonRechargeActivity : BaseActivity() {

    /**
     * Both lateinit fields are assigned at the top of onCreate; any handler that runs before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: CommonRechargeBinding
    private lateinit var viewModel: CommonRechargeViewModel

    /**
     * Registered as a property initializer, so registration happens during construction, before
     * the activity is started, as the Activity Result API requires.
     */
    private val onlinePayLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            StartActivityForResult()
        ) { result ->
            handlePaymentResult(result)
        }

    /**
     * All seven observers use this activity as lifecycle owner, so they stop on destroy. Each one
     * routes a Resource to a handler that switches on its status.
     */
    private fun observeViewModel() {

        viewModel.headerLiveData.observe(this) { resource ->
            handleHeaderStatus(resource)
        }

        viewModel.smsLiveData.observe(this) { resource ->
            handleSmsStatus(resource)
        }

        viewModel.emailLiveData.observe(this) { resource ->
            handleEmailStatus(resource)
        }

        viewModel.liveLiveData.observe(this) { resource ->
            handleLiveStatus(resource)
        }

        viewModel.smsPaymentLiveData.observe(this) { resource ->
            handleSmsPaymentStatus(resource)
        }

        viewModel.emailPaymentLiveData.observe(this) { resource ->
            handleEmailPaymentStatus(resource)
        }

        viewModel.livePaymentLiveData.observe(this) { resource ->
            handleLivePaymentStatus(resource)
        }
    }

    /**
     * Only RESULT_OK is handled; a cancelled payment leaves every view-model field as it was. The
     * id extra is parsed as a number, and anything missing or non-numeric falls back to the
     * quantity typed in the input. For example, "abc" gives toLongOrNull null, so getAmount() is
     * used.
     */
    private fun handlePaymentResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            viewModel.razorpayId = result.data?.getStringExtra("PARAM_RAZORPAY_ID")
            // A missing payment id stops here, before rechargeId or amountPaise are touched.
            if (viewModel.razorpayId == null) {
                showToast(R.string.error_occured)
                return
            }

            viewModel.rechargeId = result.data?.getStringExtra("PARAM_ID")?.toLongOrNull()
                ?: getAmount()
            // The recharge is completed with the paise the payment screen reports (a missing extra
            // yields 0); the price shown is kept, so a retry after a refusal asks for it again.
            val shownAmount = viewModel.amountPaise
            viewModel.amountPaise = result.data?.getLongExtra("PARAM_AMOUNT", 0L) ?: 0L

            viewModel.completeRecharge(viewModel.selectedType)
            viewModel.amountPaise = shownAmount
        }
    }

    /**
     * The data is cast to RechargeHeaderData, so a payload of another type throws
     * ClassCastException. Null data reaches updateHeaderTexts as null and each label shows "null".
     */
    private fun handleHeaderStatus(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                showProgress()
            }

            ResourceStatus.SUCCESS -> {
                updateHeaderTexts((resource.data as RechargeHeaderData?)?.data)
                hideProgress()
            }

            ResourceStatus.ERROR -> {
                hideProgress()
                onError(resource.error?.localizedMessage)
            }

            else -> Unit
        }
    }

    /**
     * SMS and email both arrive as SmsDetailsData. The type string passed on only changes the
     * total label, so both are priced through updateSmsSummary.
     */
    private fun handleSmsStatus(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                showProgress()
            }

            ResourceStatus.SUCCESS -> {
                hideProgress()
                bindRechargeDetails("sms", resource.data as SmsDetailsModel.SmsDetailsData?, null)
            }

            ResourceStatus.ERROR -> {
                hideProgress()
                onError(resource.error?.localizedMessage)
            }

            else -> Unit
        }
    }

    /**
     * Same path as handleSmsStatus apart from the type string, so email pricing uses the SMS
     * model's fields.
     */
    private fun handleEmailStatus(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                showProgress()
            }

            ResourceStatus.SUCCESS -> {
                hideProgress()
                bindRechargeDetails("email", resource.data as SmsDetailsModel.SmsDetailsData?, null)
            }

            ResourceStatus.ERROR -> {
                hideProgress()
                onError(resource.error?.localizedMessage)
            }

            else -> Unit
        }
    }

    /**
     * The live model goes in the third slot, leaving smsModel null, so only the live branch of
     * bindRechargeDetails runs.
     */
    private fun handleLiveStatus(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                showProgress()
            }

            ResourceStatus.SUCCESS -> {
                hideProgress()
                bindRechargeDetails("live", null, resource.data as FetchLiveStreamData?)
            }

            ResourceStatus.ERROR -> {
                hideProgress()
                onError(resource.error?.localizedMessage)
            }

            else -> Unit
        }
    }

    /**
     * Success shows a toast and finishes the screen. Error sets razorpayId to an empty string
     * rather than null before showing the message. The email and live payment handlers below
     * differ only in their success text.
     */
    private fun handleSmsPaymentStatus(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                showProgress()
            }

            ResourceStatus.SUCCESS -> {
                hideProgress()
                showToast(getString(R.string.sms_recharge_success))
                finish()
            }

            ResourceStatus.ERROR -> {
                hideProgress()
                viewModel.razorpayId = ""
                onError(resource.error?.localizedMessage)
            }

            else -> Unit
        }
    }

    private fun handleEmailPaymentStatus(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                showProgress()
            }

            ResourceStatus.SUCCESS -> {
                hideProgress()
                showToast(getString(R.string.email_recharge_success))
                finish()
            }

            ResourceStatus.ERROR -> {
                hideProgress()
                viewModel.razorpayId = ""
                onError(resource.error?.localizedMessage)
            }

            else -> Unit
        }
    }

    private fun handleLivePaymentStatus(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                showProgress()
            }

            ResourceStatus.SUCCESS -> {
                hideProgress()
                showToast(getString(R.string.live_stream_recharge_success))
                finish()
            }

            ResourceStatus.ERROR -> {
                hideProgress()
                viewModel.razorpayId = ""
                onError(resource.error?.localizedMessage)
            }

            else -> Unit
        }
    }

    /**
     * Each tab's type picks which count its label shows. A missing tab gives a null type, which
     * falls into the live-credit branch of updateLeftText.
     */
    private fun updateHeaderTexts(data: HeaderData?) {
        val type1 = viewModel.primaryTab?.type
        val type2 = viewModel.secondaryTab?.type
        val type3 = viewModel.lastTab?.type
        updateLeftText(data, binding.tvPrimaryLeftText, type1)
        updateLeftText(data, binding.tvSecondaryLeftText, type2)
        updateLeftText(data, binding.tvLastLeftText, type3)
    }

    /**
     * Any type other than "sms" or "email" reads liveCreditCount. For example, type "email" with
     * emailCount 12 puts "12" into the template, and null data puts "null".
     */
    private fun updateLeftText(data: HeaderData?, textView: TextView, type: String?) {
        val count = when (type) {
            "sms" -> data?.smsCount
            "email" -> data?.emailCount
            else -> data?.liveCreditCount
        }

        textView.text = getString(R.string.left_text_template, count.toString())
    }

    /**
     * Zeroes the inputs and every view-model money field. If the coin box was checked, setting it
     * false fires the listener still attached from the previous bind, with that bind's models,
     * because bindRechargeDetails calls this before replacing the listeners.
     */
    private fun resetFields() {
        binding.amountInput.setText("")
        binding.coinsCheckBox.isChecked = false
        binding.coinsCheckBox.isEnabled = true
        binding.discountText.setText("")
        binding.amountDisplay.text = "0"
        binding.payableText.text = "0"
        binding.baseAmountText.text = "0"
        binding.gstValueText.text = "0"
        viewModel.amountPaise = 0
        viewModel.coinsPaise = 0
        viewModel.coinsDiscountInRs = 0
        viewModel.totalPrice = 0
        viewModel.coinsToUse = 0
    }

    /**
     * The primary tab is always highlighted here, whichever type is preselected. loadDefaults and
     * onTypeSelected run only after the tabs are settled, because onTypeSelected receives a type
     * that the tabs define.
     */
    private fun setupUi() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.recharge)

        setupClickListeners()

        // Defaults apply only when all three tabs are null. If the intent supplies even one tab,
        // the others stay null and their layouts are hidden below.
        if (viewModel.primaryTab == null && viewModel.secondaryTab == null && viewModel.lastTab == null) {
            viewModel.primaryTab = StudyMaterialTabModel(
                "sms",
                getString(R.string.sms)
            )
            viewModel.secondaryTab = StudyMaterialTabModel(
                "email",
                getString(R.string.text_email)
            )
            viewModel.lastTab = StudyMaterialTabModel(
                "live",
                getString(R.string.live_hours)
            )
        }

        binding.primaryTabLayout.visibility = (viewModel.primaryTab != null).toVisibility()
        binding.secondaryTabLayout.visibility = (viewModel.secondaryTab != null).toVisibility()
        binding.lastTabLayout.visibility = (viewModel.lastTab != null).toVisibility()

        viewModel.loadDefaults()
        viewModel.onTypeSelected(viewModel.preselectedType)
        binding.primaryTabText.text = viewModel.primaryTab?.tabName
        binding.secondaryTabText.text = viewModel.secondaryTab?.tabName
        binding.lastTabText.text = viewModel.lastTab?.tabName

        binding.primaryTabLayout.background = ContextCompat.getDrawable(
            this,
            R.drawable.shape_rectangle_filled_white_outline_primary_r8
        )
    }

    /**
     * Each caller passes one model and null for the other. The listeners are replaced on every
     * call so that their lambdas capture the latest model and prices.
     */
    @SuppressLint("SetTextI18n")
    private fun bindRechargeDetails(
        type: String?,
        smsModel: SmsDetailsModel.SmsDetailsData?,
        liveModel: FetchLiveStreamData?,
    ) {
        resetFields()

        binding.resetButton.setOnClickListener {
            onResetClick(type, liveModel, smsModel, it)
        }

        binding.quickAddOne.setOnClickListener {
            onQuickAddOneClick(liveModel, smsModel, it)
        }

        binding.quickAddTwo.setOnClickListener {
            onQuickAddTwoClick(liveModel, smsModel, it)
        }

        binding.quickAddFive.setOnClickListener {
            onQuickAddFiveClick(liveModel, smsModel, it)
        }

        binding.coinsCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            onCoinsToggled(liveModel, smsModel, buttonView, isChecked)
        }

        if (smsModel != null) {
            ImageUtils.loadImage(
                binding.coinsIcon,
                smsModel.iconUrl,
                R.drawable.ic_coins
            )
            binding.coinsAvailableText.text =
                smsModel.coinsAvailable.toString()

            // A null or non-positive balance disables the box. resetFields enables it again at the
            // start of every bind.
            if ((smsModel.coinsAvailable ?: 0L) <= 0L) {
                binding.coinsCheckBox.isEnabled = false
            }

            binding.quickAddOne.text = String.format("+ %d", smsModel.minimumSMS)
            binding.quickAddTwo.text = String.format("+ %d", smsModel.minimumSMS * 2)
            binding.quickAddFive.text = String.format("+ %d", smsModel.minimumSMS * 5)
            binding.descriptionText.text = smsModel.text
            binding.amountInput.setText(null)
            binding.rechargeButton.text = getString(R.string.recharge)

            viewModel.availableCoins = smsModel.coinsAvailable

            // A null tax counts as 0 and hides the GST row.
            if ((smsModel.tax ?: 0F) > 0) {
                val layoutGst = findViewById<LinearLayout>(R.id.llGst)!!
                val gstText = findViewById<TextView>(R.id.gstText)!!
                layoutGst.visibility = View.VISIBLE
                gstText.text = getString(R.string.gst_percent, smsModel.tax)
            } else {
                findViewById<LinearLayout>(R.id.llGst)!!.visibility = View.GONE
            }
            updateSmsSummary(smsModel)
        }

        if (liveModel != null) {
            ImageUtils.loadImage(
                binding.coinsIcon,
                liveModel.iconUrl,
                R.drawable.ic_coins
            )

            binding.coinsAvailableText.text =
                liveModel.coinsAvailable.toString()

            // Live quick-add labels use multiples 1, 2 and 4, matching onQuickAddFiveClick, which
            // adds four times minimumLive.
            binding.quickAddOne.text = String.format("+ %d", liveModel.minimumLive)
            binding.quickAddTwo.text = String.format("+ %d", (liveModel.minimumLive ?: 0) * 2)
            binding.quickAddFive.text = String.format("+ %d", (liveModel.minimumLive ?: 0) * 4)

            binding.descriptionText.text = liveModel.text
            binding.amountInput.setText(null)

            viewModel.availableCoins = liveModel.coinsAvailable
            val tax = liveModel.tax
            // A null tax leaves gstLayout visibility unchanged from the previous bind.
            tax?.let {
                binding.gstLayout.visibility = (it > 0).toVisibility()
                if (it > 0) {
                    val gstText = findViewById<TextView>(R.id.gstText)!!
                    gstText.text = getString(R.string.gst_percent, it)
                }
            }
            updateLiveSummary(liveModel)
        }

        // A type outside these three leaves the total label as it was.
        when (type) {
            "sms" -> {
                binding.totalLabel.text = getString(R.string.total_sms)
            }

            "live" -> {
                binding.totalLabel.text =
                    getString(R.string.total_duration_in_hrs)
            }

            "email" -> {
                binding.totalLabel.text = getString(R.string.total_email)
            }
        }
    }

    /**
     * Adds to the current input rather than replacing it. For example, 10 typed plus minimumSMS 50
     * gives 60. The branch follows viewModel.selectedType, not which model is non-null, so a
     * missing model adds 0. updateSmsPrice and updateSmsSummary then reread the new text through
     * getAmount().
     */
    fun onQuickAddOneClick(
        liveModel: FetchLiveStreamData?,
        smsModel: SmsDetailsModel.SmsDetailsData?,
        view: View,
    ) {
        if (viewModel.selectedType == "live") {
            binding.amountInput.setText((getAmount() + (liveModel?.minimumLive
                ?: 0)).toString())
            updateLivePrice(
                liveModel?.coinsAvailable,
                liveModel?.coinsPerLiveHour,
                getAmount()
            )
            updateLiveSummary(liveModel)

        } else {
            binding.amountInput.setText((getAmount() + (smsModel?.minimumSMS ?: 0L)).toString())
            updateSmsPrice(
                smsModel?.coinsAvailable,
                smsModel?.coinsPerSms, getAmount()
            )

            updateSmsSummary(smsModel)
        }
    }

    fun onQuickAddTwoClick(
        liveModel: FetchLiveStreamData?,
        smsModel: SmsDetailsModel.SmsDetailsData?,
        view: View,
    ) {
        if (viewModel.selectedType == "live") {
            binding.amountInput.setText((getAmount() + ((liveModel?.minimumLive
                ?: 0) * 2)).toString())
            updateLivePrice(
                liveModel?.coinsAvailable,
                liveModel?.coinsPerLiveHour,
                getAmount()
            )
            updateLiveSummary(liveModel)
        } else {
            binding.amountInput.setText((getAmount() + ((smsModel?.minimumSMS ?: 0L) * 2)).toString())
            updateSmsPrice(
                smsModel?.coinsAvailable,
                smsModel?.coinsPerSms, getAmount()
            )
            updateSmsSummary(smsModel)
        }
    }

    /**
     * Despite the name, the live branch adds four times minimumLive, while the SMS branch adds
     * five times minimumSMS.
     */
    fun onQuickAddFiveClick(
        liveModel: FetchLiveStreamData?,
        smsModel: SmsDetailsModel.SmsDetailsData?,
        view: View,
    ) {
        if (viewModel.selectedType == "live") {
            binding.amountInput.setText((getAmount() + ((liveModel?.minimumLive
                ?: 0) * 4)).toString())
            updateLivePrice(
                liveModel?.coinsAvailable,
                liveModel?.coinsPerLiveHour,
                getAmount()
            )
            updateLiveSummary(liveModel)
        } else {
            binding.amountInput.setText((getAmount() + ((smsModel?.minimumSMS ?: 0L) * 5)).toString())
            updateSmsPrice(
                smsModel?.coinsAvailable,
                smsModel?.coinsPerSms, getAmount()
            )
            updateSmsSummary(smsModel)
        }
    }

    /**
     * Unchecking zeroes coinsPaise and coinsDiscountInRs before the summary runs. The summaries
     * never clear coinsDiscountInRs themselves, so this is what stops a stale discount being
     * subtracted.
     */
    fun onCoinsToggled(
        liveModel: FetchLiveStreamData?,
        smsModel: SmsDetailsModel.SmsDetailsData?,
        buttonView: CompoundButton,
        isChecked: Boolean,
    ) {
        binding.coinsLayout.visibility = isChecked.toVisibility()
        updateCoinsVisibility(isChecked)

        if (!isChecked) {
            viewModel.coinsPaise = 0
            viewModel.coinsDiscountInRs = 0
        }

        if (viewModel.selectedType == "live") {
            updateLiveSummary(liveModel)
        } else {
            updateSmsSummary(smsModel)
        }
    }

    /**
     * Only the input, the discount text and totalPrice are cleared; the coin box and the other
     * money fields stay. The branch uses the type captured at bind time, not selectedType.
     */
    fun onResetClick(
        type: String?,
        liveModel: FetchLiveStreamData?,
        smsModel: SmsDetailsModel.SmsDetailsData?,
        view: View,
    ) {
        binding.amountInput.setText("")
        binding.discountText.setText("")
        viewModel.totalPrice = 0

        if (type == "live") {
            updateLiveSummary(liveModel)
        } else {
            updateSmsSummary(smsModel)
        }
    }

    private fun updateCoinsVisibility(isChecked: Boolean) {
        if (isChecked) {
            binding.coinsText.text = viewModel.coinsAmount.toString()
        }
    }

    /**
     * Empty input reads as 0. Text that is not a whole number or overflows Long makes toLong throw
     * NumberFormatException.
     */
    private fun getAmount(): Long {
        return if (binding.amountInput.text.isNullOrEmpty()) {
            0
        } else {
            binding.amountInput.text.toString().toLong()
        }
    }

    /**
     * Truncates quantity times cost to whole units and caps totalPrice at the coin balance, where
     * null counts as 0. For example, 3 hours at 12.5 gives 37; with 20 coins totalPrice is 20,
     * while the discount field still shows 37. A null cost changes nothing.
     */
    private fun updateLivePrice(coins: Long?, perLiveCost: Float?, amount: Long) {
        if (perLiveCost != null) {
            val price = (amount * perLiveCost).toLong()
            viewModel.totalPrice = price.coerceAtMost(coins ?: 0L)
            binding.discountText.setText(price.toString())
        }
    }

    /**
     * Same rule as updateLivePrice, using the per-SMS cost.
     */
    private fun updateSmsPrice(coins: Long?, costPerSMS: Float?, amount: Long) {
        if (costPerSMS != null) {
            val totalPrice = (amount * costPerSMS).toLong()
            viewModel.totalPrice = totalPrice.coerceAtMost(coins ?: 0L)
            binding.discountText.setText(totalPrice.toString())
        }
    }

    /**
     * onTypeSelected is called before selectedType is assigned, so it receives the tab type
     * directly. The three tab handlers differ only in which layout gets the highlighted outline.
     */
    private fun onPrimaryTabClick(view: View) {
        viewModel.onTypeSelected(viewModel.primaryTab?.type)
        viewModel.selectedType = viewModel.primaryTab?.type

        binding.primaryTabLayout.background = ContextCompat.getDrawable(
            this,
            R.drawable.shape_rectangle_filled_white_outline_primary_r8
        )
        binding.secondaryTabLayout.background =
            ContextCompat.getDrawable(
                this,
                R.drawable.shape_rectangle_filled_white_outline_gray_r8
            )

        binding.lastTabLayout.background =
            ContextCompat.getDrawable(
                this,
                R.drawable.shape_rectangle_filled_white_outline_gray_r8
            )
    }

    private fun onSecondaryTabClick(view: View) {
        viewModel.onTypeSelected(viewModel.secondaryTab?.type)
        viewModel.selectedType = viewModel.secondaryTab?.type

        binding.secondaryTabLayout.background = ContextCompat.getDrawable(
            this,
            R.drawable.shape_rectangle_filled_white_outline_primary_r8
        )
        binding.primaryTabLayout.background =
            ContextCompat.getDrawable(
                this,
                R.drawable.shape_rectangle_filled_white_outline_gray_r8
            )

        binding.lastTabLayout.background =
            ContextCompat.getDrawable(
                this,
                R.drawable.shape_rectangle_filled_white_outline_gray_r8
            )
    }

    private fun onLastTabClick(view: View) {
        viewModel.onTypeSelected(viewModel.lastTab?.type)
        viewModel.selectedType = viewModel.lastTab?.type

        binding.lastTabLayout.background = ContextCompat.getDrawable(
            this,
            R.drawable.shape_rectangle_filled_white_outline_primary_r8
        )
        binding.primaryTabLayout.background =
            ContextCompat.getDrawable(
                this,
                R.drawable.shape_rectangle_filled_white_outline_gray_r8
            )

        binding.secondaryTabLayout.background =
            ContextCompat.getDrawable(
                this,
                R.drawable.shape_rectangle_filled_white_outline_gray_r8
            )
    }

    /**
     * These listeners are set once. The model-dependent listeners are set in bindRechargeDetails.
     */
    private fun setupClickListeners() {
        binding.rechargeButton.setOnClickListener {
            onRechargeClick(it)
        }

        binding.primaryTabLayout.setOnClickListener {
            onPrimaryTabClick(it)
        }

        binding.secondaryTabLayout.setOnClickListener {
            onSecondaryTabClick(it)
        }

        binding.lastTabLayout.setOnClickListener {
            onLastTabClick(it)
        }
    }

    /**
     * Empty input also reads as 0, so it is rejected too. Otherwise rechargeAmount goes in as the
     * amount and the typed quantity as the id.
     */
    private fun onRechargeClick(view: View) {
        if (getAmount() == 0L) {
            showToast(R.string.select_non_zero_value)
        } else {
            startPayment(viewModel.rechargeAmount, getAmount(), viewModel.selectedType)
        }
    }

    /**
     * With the box checked, the whole available coin balance is committed. A zero amount completes
     * directly, with no payment screen. Otherwise the amount is multiplied by 100 for the extra;
     * for example, 250 sends 25000. A null id is sent as the string "null".
     */
    private fun startPayment(amount: Long, id: Long?, label: String?) {
        viewModel.rechargeId = id

        if (binding.coinsCheckBox.isChecked) {
            viewModel.coinsToUse = viewModel.availableCoins ?: 0L
        } else {
            viewModel.coinsToUse = 0L
        }

        if (amount == 0L) {
            viewModel.completeRecharge(label)
        } else {
            val intent = Intent(this, CommonOnlinePayActivity::class.java)
                .putExtra("PARAM_AMOUNT", amount * 100)
                .putExtra("PARAM_ID", id.toString())
                .putExtra("PARAM_ID_LABEL", label)

            onlinePayLauncher.launch(intent)
        }
    }

    // Rounds to two decimal places through a fixed-locale string so parsing works in every locale
    private fun roundToTwoDecimals(value: Float): Float {
        return String.format(Locale.US, "%.2f", value).toFloat()
    }

    /**
     * Base is quantity times perLiveCost, rounded to two decimals; a missing cost gives a
     * multiplier of -1. GST is taken on the rounded base. The coin discount is balance times
     * coinsPerPaise, integer-divided by 100. For example, 2 hours at 150.0 with 18% tax gives
     * 300.00 and 54.00; 500 coins at 1 per paise give a discount of 5, so amountPaise becomes 349.
     */
    private fun updateLiveSummary(data: FetchLiveStreamData?) {
        binding.amountDisplay.text = getAmount().toString()

        val basePrice = getAmount().toFloat() * (data?.perLiveCost ?: -1f)
        val baseAmount = roundToTwoDecimals(basePrice)
        // calculate gst first and discount after that

        val gstAmount = roundToTwoDecimals(baseAmount * (data?.tax ?: 0f) / 100)
        val currencyFormatter =
            CurrencyFormatter.getInstance()

        binding.baseAmountText.text =
            currencyFormatter.format(baseAmount.toString())
        binding.gstValueText.text =
            currencyFormatter.format(gstAmount.toString())

        if (binding.coinsCheckBox.isChecked) {
            viewModel.coinsPaise = viewModel.availableCoins?.times(data?.coinsPerPaise?.toLong() ?: 0L)
            viewModel.coinsDiscountInRs = viewModel.availableCoins?.times(data?.coinsPerPaise?.toLong() ?: 0L)?.div(100)

            binding.coinsText.text = getString(
                R.string.coins_text,
                currencyFormatter.format(
                    viewModel.coinsDiscountInRs.toString()
                )
            )
        } else {
            viewModel.coinsPaise = 0L
        }

        // Rounded to two decimals, then truncated by toLong. The payable text and button below
        // read rechargeAmount only after this assignment.
        viewModel.amountPaise = roundToTwoDecimals(baseAmount + gstAmount - (viewModel.coinsDiscountInRs ?: 0L)).toLong()
        binding.payableText.text =
            currencyFormatter.format(viewModel.rechargeAmount.toString())
        binding.rechargeButton.text =
            getString(
                R.string.recharge_for,
                currencyFormatter.formatDecimals(viewModel.rechargeAmount.toString(), 2)
            )

        // The reset button is grey when the input is empty or zero, and primary-coloured
        // otherwise.
        if (getAmount() == 0L) {
            binding.resetButton.setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText))
        } else {
            binding.resetButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
        }

    }

    /**
     * Unlike the live path, the base divides cost by 100 and is not rounded. GST is taken on the
     * unrounded base, and the base is shown with 0 decimals. For example, 500 SMS at perSmsCost 20
     * gives 100.0; 18% tax gives 18.00; with no coins, amountPaise becomes 118.
     */
    private fun updateSmsSummary(data: SmsDetailsModel.SmsDetailsData?) {
        binding.amountDisplay.text = getAmount().toString()

        val basePrice = getAmount().toFloat() * (data?.perSmsCost ?: -1f) / 100
        val tax = basePrice * (data?.tax ?: 0f) / 100
        val gstAmount = roundToTwoDecimals(tax)
        val currencyFormatter =
            CurrencyFormatter.getInstance()

        binding.baseAmountText.text =
            currencyFormatter.formatDecimals(basePrice.toString(), 0)

        binding.gstValueText.text =
            currencyFormatter.format(gstAmount.toString())

        if (binding.coinsCheckBox.isChecked) {
            viewModel.coinsPaise = viewModel.availableCoins?.times(data?.coinsPerPaise?.toLong() ?: 0L)
            viewModel.coinsDiscountInRs = viewModel.availableCoins?.times(data?.coinsPerPaise?.toLong() ?: 0L)?.div(100)

            binding.coinsText.text = getString(
                R.string.coins_text,
                currencyFormatter.format(viewModel.coinsDiscountInRs.toString())
            )
        } else {
            viewModel.coinsPaise = 0L
        }

        // Truncates base plus GST minus the coin discount to a Long, without the two-decimal
        // rounding the live path applies first.
        viewModel.amountPaise = basePrice.plus(gstAmount).minus(viewModel.coinsDiscountInRs ?: 0L).toLong()
        binding.payableText.text =
            currencyFormatter.format(viewModel.rechargeAmount.toString())
        binding.rechargeButton.text =
            getString(
                R.string.recharge_for,
                currencyFormatter.formatDecimals(viewModel.rechargeAmount.toString(), 2)
            )

        if (getAmount() == 0L) {
            binding.resetButton.setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText))
        } else {
            binding.resetButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
        }
    }

    /**
     * Setting the content view and getting the view model must come first, since every branch
     * reads viewModel. The deeplink branch finishes even when no help deeplink exists.
     * loadTabsFromIntent runs before setupUi so that intent tabs are in place before its all-null
     * default check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CommonRechargeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this, viewModelFactory)[CommonRechargeViewModel::class.java]

        if (viewModel.shouldOpenDeeplink) {
            viewModel.organizationDetails?.helpAndSupport?.deeplink?.let {
                DeeplinkNavigator.navigate(
                    this,
                    it,
                    viewModel.launchSource.type
                )
            }
            finish()
        } else if (viewModel.hasPermission()) {
            observeViewModel()
            loadTabsFromIntent()
            setupUi()
        } else {
            showToast(getString(R.string.no_permission))
            finish()
        }
    }

    /**
     * Gson returns null for a missing extra, so an absent tab becomes null; malformed JSON throws
     * JsonSyntaxException. preselectedType is replaced only by a non-blank extra, and selectedType
     * is copied from it either way.
     */
    private fun loadTabsFromIntent() {
        if (intent != null) {
            viewModel.primaryTab =
                Gson().fromJson<StudyMaterialTabModel>(
                    intent.getStringExtra("PARAM_TAB_ONE_DETAILS"),
                    StudyMaterialTabModel::class.java
                )
            viewModel.secondaryTab =
                Gson().fromJson<StudyMaterialTabModel>(
                    intent.getStringExtra("PARAM_TAB_TWO_DETAILS"),
                    StudyMaterialTabModel::class.java
                )
            viewModel.lastTab =
                Gson().fromJson<StudyMaterialTabModel>(
                    intent.getStringExtra("PARAM_TAB_THREE_DETAILS"),
                    StudyMaterialTabModel::class.java
                )

            val preselectType = intent.getStringExtra("PARAM_TYPE_PRE_SELECTED")
            if (preselectType.hasText()) {
                viewModel.preselectedType = preselectType.toString()
            }

            viewModel.selectedType = viewModel.preselectedType
        }
    }

    /**
     * The toolbar's up arrow goes through the back dispatcher, so it behaves like a back press.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
