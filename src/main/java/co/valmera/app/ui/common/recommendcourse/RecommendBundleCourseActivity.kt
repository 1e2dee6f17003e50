/*
 * Screen where a user adds recommended bundle courses to an already chosen course, sees
 * coupon-based price details and pays. Launch extras supply the course id, the order id, coupon
 * fields, a saved state name and a JSON overview model, which feed the course header, the bundle
 * list and a bottom-sheet state picker. The injected presenter loads states, bundles and coupons,
 * and its callbacks fill the two adapters. Each change in the selected bundle courses refetches
 * coupons, and the coupon response's submit button value becomes the payable amount. Payment runs
 * in a separate activity, and its result is passed back to the presenter for verification.
 */
package co.valmera.app.ui.common.recommendcourse

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bundleadapter.BundleCourseAdapter
import bundleadapter.PriceDetailsAdapter
import bundlecourse.RecommendBundleCoursePresenter
import bundlecourse.RecommendBundleCourseView
import co.valmera.app.R
import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.OverViewCourseModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.OverviewCourseDetailModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.States
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.utils.CurrencyFormatter
import co.valmera.app.utils.ImageUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import databinding.ActivityRecommendBundleCourseBinding
import java.util.HashSet
import javax.inject.Inject
import statepicker.StatePickerAdapter
import com.google.gson.reflect.TypeToken

/**
 * Serves as the presenter's view and as the bundle adapter's listener, so results and selection
 * changes from both arrive through the overrides below.
 */
class RecommendBundleCourseActivity : BaseActivity(),
    RecommendBundleCourseView, BundleCourseAdapter.OnBundleCourseListener {

    private lateinit var binding: ActivityRecommendBundleCourseBinding

    /**
     * Set in injectDependencies, so onCreate must make no presenter call before that.
     */
    @Inject
    lateinit var presenter: RecommendBundleCoursePresenter<RecommendBundleCourseView>
    /**
     * Read with a default of 0, so a missing extra becomes the string "0" in every presenter call
     * and payment intent.
     */
    private var courseId: Int? = null
    private var orderId: String? = null
    private var overviewModel: OverViewCourseModel? = null
    private var courseDetails: OverviewCourseDetailModel? = null
    private var courseAdapter: BundleCourseAdapter? = null
    private var selectedState: States? = null
    private var stateDialog: BottomSheetDialog? = null
    private var setAsDefault: Boolean = false
    /**
     * Holds the state name from the launch intent, or empty when there is none. A non-blank value
     * lets payment skip the state dialog and wins over selectedState during verification.
     */
    private var savedState = ""
    private var couponApplied: Int = 0
    private var redemptionId: String? = null
    private var couponAdapter: PriceDetailsAdapter? = null
    /**
     * Stays null until coupons load; payment then starts with 0.
     */
    private var amount: Long? = null
    private var couponCode: String? = null


    /**
     * Intent keys callers use to launch this screen. The coupon, redemption and state extras are
     * read with literal keys instead.
     */
    companion object{
        const val COURSE_ID = "COURSE_ID"
        const val ORDER_ID = "ORDER_ID"
        const val COURSE_OVERVIEW_MODEL = "COURSE_OVERVIEW_MODEL"
    }

    override fun showBundleData(bundleDataModel: BaseBundleModel) {
        updateBundleAdapter(bundleDataModel)
    }

    /**
     * Refreshes the bundle list, then reopens payment with the current order id and amount.
     */
    override fun onRetryPayment() {
        courseAdapter?.refresh()
        startPayment()
    }

    override fun onStateSelected(state: States?) {
        this.selectedState = state
    }

    override fun finishWithSuccess() {
        setResult(RESULT_OK)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityRecommendBundleCourseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Extras must be read first, because the header, the bundle adapter and the state picker
        // all use the overviewModel parsed here.
        readIntentExtras()
        injectDependencies()
        setupRecyclerViews()
        presenter.fetchStates()
        // Builds the picker only from states already present in the overview model.
        setupStatePicker()
        setupSubmitButton()


        // Both requests use the main course id. The coupon request passes null for bundle courses
        // because none are chosen yet.
        presenter.fetchBundleCourses(courseId.toString())
        presenter.fetchCoupons(courseId.toString(), null)
    }


    /**
     * Starts the payment screen with request code 6009, which onActivityResult checks before
     * verifying.
     */
    fun startPayment() {
        // Ask for a state first when the selected one has an empty name and none came with the intent
        if (selectedState?.name == "" &&
            savedState.trim().isBlank()
        ) {
            showStateDialog()
            return
        }

        // PARAM_AMOUNT falls back to 0 when no amount has been loaded. PARAM_STATE is
        // selectedState's name, which is null if no state was picked.
        val intent = Intent(this, CommonOnlinePayActivity::class.java)
        intent.putExtra("PARAM_AMOUNT", amount ?: 0L)
            .putExtra("PARAM_ID", orderId)
            .putExtra("PARAM_ID_LABEL", "orderId")
            .putExtra("PARAM_IS_COUPON_APPLIED", couponApplied)
            .putExtra("PARAM_COUPON_CODE",couponCode)
            .putExtra("PARAM_REDEMPTION_ID", redemptionId)
            .putExtra("PARAM_COURSE_ID", courseId.toString())
            .putExtra("PARAM_COURSE_NAME", overviewModel?.details?.name)
            .putExtra("PARAM_STATE", selectedState?.name)

        startActivityForResult(intent, 6009)
    }


    /**
     * Stores the order id received here so that the payment intent and the later verification both
     * use it.
     */
    override fun onPaymentSuccess(orderId: String, response: String) {
        this.orderId = orderId

        startPayment()
    }

    /**
     * Refetches coupons for the main course plus the chosen bundle ids, so the price details and
     * the amount follow the selection.
     */
    override fun onCoursesSelected(selectedCourses: HashSet<Int>) {
        presenter.fetchCoupons(courseId.toString(), selectedCourses)
    }

    /**
     * Merges the main course and the selected bundle ids into one set. For example, course 12 with
     * selections {15, 12} gives {12, 15}, because duplicates collapse. A null adapter sends only
     * the main course.
     */
    fun submitSelection() {
        val ids = HashSet<Int?>()
        ids.add(courseId)
        courseAdapter?.getSelectedCourseIds()?.let { ids.addAll(it) }
        presenter.createOrder(
            ids,
            orderId,
            redemptionId,
            amount,
            couponCode,
            couponApplied
        )
    }

    fun injectDependencies() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    /**
     * Detaches before the superclass teardown, so presenter callbacks stop reaching this view.
     */
    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    fun updateBundleAdapter(courseBundleModel: BaseBundleModel) {
        courseAdapter?.setBundleData(courseBundleModel)
    }


    fun setupSubmitButton() {
        binding.btnSubmit.setOnClickListener {
            submitSelection()
        }
    }

    /**
     * Fills the header from courseDetails and the overview price details. The selection controls,
     * bottom layout and options are hidden because this course is fixed.
     */
    fun bindCourseDetails() {
        binding.layoutCourse.layoutSelection.visibility = View.GONE
        binding.layoutHeader.tvHeaderTitle.text = getString(R.string.selected_course_caps)
        binding.layoutHeader.tvHeaderAction.visibility = View.GONE

        with(binding.layoutCourse) {
            tvCourseName.text = courseDetails?.name
            tvCourseDescription.text = courseDetails?.description
            tvLabel.text = courseDetails?.label?.text
            tvCoursePrice.text = CurrencyFormatter.getInstance().formatPrice(overviewModel?.priceDetails?.coursePrice.toString())
            // A total of -1 hides the field. Any other value, for example 499, is shown as "499"
            // through toString, without the CurrencyFormatter used for the course price.
            val hideTotalAmount =
                overviewModel?.priceDetails?.totalAmount == -1L

            if (hideTotalAmount) {
                tvTotalAmount.visibility = View.GONE
            } else {
                tvTotalAmount.text = overviewModel?.priceDetails?.totalAmount.toString()
            }
            // Only an exact 0F hides the discount. Any other value, including null, is written
            // with toString.
            if (courseDetails?.discount == 0F) {
                tvDiscount.visibility = View.GONE
            } else {
                tvDiscount.text = courseDetails?.discount.toString()
            }
            // With no tag, the tag layout becomes INVISIBLE and keeps its space, unlike the views
            // set to GONE around it.
            courseDetails?.tag?.let { tvTag.text = it.text } ?: run { layoutTag.visibility = View.INVISIBLE }
            layoutBottom.visibility = View.GONE
            viewOptions.visibility = View.GONE
            ImageUtils.loadImage(ivCourseThumbnail, courseDetails?.thumbnail, R.drawable.course_placeholder)
            ImageUtils.loadImage(ivLabelIcon, courseDetails?.label?.iconUrl, R.drawable.course_placeholder)
        }
    }

    /**
     * Returns early when overviewModel or its states are null. stateDialog then stays null, and
     * showStateDialog does nothing.
     */
    fun setupStatePicker() {
        val states = overviewModel?.states ?: return

        val bottomSheetView = layoutInflater.inflate(R.layout.layout_bottom_sheet_state_picker, null)
        stateDialog = BottomSheetDialog(this)

        val rvCountry = bottomSheetView.findViewById<RecyclerView>(R.id.rv_country)
        val ivClose = bottomSheetView.findViewById<ImageView>(R.id.iv_close)
        val btnBottom = bottomSheetView.findViewById<Button>(R.id.btn_bottom)
        val bottomContainer = bottomSheetView.findViewById<CheckBox>(R.id.cb_set_def)

        // Passes the current selection so the adapter can mark it. Clicks are routed through
        // setSelectedState.
        val adapter = StatePickerAdapter(
            states,
            states,
            selectedState,
            object : StatePickerAdapter.OnStateClickListener {
                override fun onStateClicked(countryResponse: States) {
                    setSelectedState(countryResponse)
                }
            }
        )

        bottomContainer.setOnCheckedChangeListener { _, isChecked ->
            setAsDefault = isChecked
        }

        // An empty state name shows a prompt and closes the sheet without submitting. A null
        // selectedState does not equal "", so it passes this check.
        btnBottom.setOnClickListener {
            if (selectedState?.name == "") {
                showToast(getString(R.string.select_your_state))
                stateDialog?.dismiss()
                return@setOnClickListener
            }

            val isSetDefault = bottomContainer.isChecked

            // Confirming the sheet submits the selection through createOrder, then closes the
            // sheet.
            submitSelection()
            stateDialog?.dismiss()
        }

        rvCountry.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rvCountry.adapter = adapter

        ivClose.setOnClickListener { stateDialog?.dismiss() }
        stateDialog?.setContentView(bottomSheetView)
    }

    fun showStateDialog() { stateDialog?.show() }

    fun setSelectedState(state: States?) {
        this.selectedState = state
    }

    /**
     * Price details come only from the first coupon. An empty or missing list leaves the price
     * adapter unchanged.
     */
    override fun onCouponsLoaded(model: CourseCouponsModel?) {
        val priceDetails = model?.data?.couponsList
            ?.firstOrNull()
            ?.priceDetails

        priceDetails?.let { couponAdapter?.setPriceDetails(it) }
        model?.data?.label?.let { label ->
            label.submitButton?.let { submit ->
                with(binding) {
                    // Text and value come from the same submit button, so the label shown and the
                    // amount sent stay in step. Without a submit button, the previous amount is
                    // kept.
                    btnSubmit.setText(submit.text)
                    amount = submit.value
                }
            }
        }
    }

    fun readIntentExtras() {
        courseId = intent.getIntExtra(COURSE_ID, 0)
        orderId = intent.getStringExtra(ORDER_ID)
        couponApplied = intent.getIntExtra("PARAM_IS_COUPON_APPLIED", 0)
        redemptionId = intent.getStringExtra("PARAM_REDEMPTION_ID")
        couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
        savedState = intent.getStringExtra("PARAM_STATE") ?: ""
        // A missing extra yields null JSON, for which Gson returns null. overviewModel and
        // courseDetails then stay null, and the views that read them show empty.
        val overviewJson = intent.getStringExtra(COURSE_OVERVIEW_MODEL)
        overviewModel = Gson().fromJson(
            overviewJson,
            object : TypeToken<OverViewCourseModel>() {}.type
        )
        courseDetails = overviewModel?.details
    }

    fun setupRecyclerViews() {
        setupToolbar()
        bindCourseDetails()

        binding.rvBundleCourses.layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // Gives this activity to the adapter as its listener, so selection changes reach
        // onCoursesSelected.
        courseAdapter = BundleCourseAdapter(this, overviewModel).also { courseAdapter = it }
        binding.rvBundleCourses.adapter = courseAdapter

        binding.rvPriceDetails.layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        couponAdapter = PriceDetailsAdapter().also { couponAdapter = it }
        binding.rvPriceDetails.adapter = couponAdapter
    }

    fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle(getString(R.string.purchase_course))
        }
    }


    /**
     * Any result without data finishes the screen without verifying.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val amount = data?.getLongExtra("PARAM_AMOUNT", 0L) ?: run {
            finish(); return
        }

        // A non-blank saved state from the intent takes priority. Otherwise the picked state's
        // name is used, which may be null.
        val state = if (savedState.isNotBlank()) savedState else selectedState?.name

        // Only a successful result for request 6009 is verified. The order id, the returned
        // payment id and the returned amount are sent along with the state and coupon fields.
        if (requestCode == 6009
            && resultCode == RESULT_OK
        ) {
            presenter.verifyPayment(
                orderId!!,
                data!!.getStringExtra("PARAM_RAZORPAY_ID")!!,
                amount,
                state,
                couponApplied,
                redemptionId,
                couponCode
            )
        } else {
            finish()
        }
    }

    /**
     * Makes the toolbar up arrow act like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

}
