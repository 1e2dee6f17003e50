/*
 * Lets the user pick one landing screen and its parameters from a list the presenter loads, then
 * returns the choice as an activity result. setupViews copies any incoming LandingModel from the
 * intent, then asks the presenter for screens. showLandingScreens builds one row per screen, each
 * with a radio button and either a URL field or dropdown rows for paramOne and paramTwo.
 * selectScreen, refreshRadioButtons and updateParamVisibility share selectedPosition and
 * landingModel: selecting fills the model, checks the radio and shows only the selected row's
 * parameter container. The Done button sends landingModel and the total notification count back
 * with RESULT_OK.
 */
package co.valmera.app.ui.common.notifications.landing

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.notifications.landing.LandingScreenModel
import co.valmera.app.data.model.notifications.landing.LandingScreenParamModel
import co.valmera.app.data.model.notifications.landing.LandingScreenResponseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.AppConstants
import com.google.android.material.bottomsheet.BottomSheetDialog
import databinding.ActivityLandingBinding
import javax.inject.Inject
import mvp.LandingPresenter
import mvp.LandingView

class LandingActivity : BaseActivity(), LandingView {

    /**
     * Internal so that UrlTextWatcher can enable and disable btnDone through it.
     */
    internal lateinit var binding: ActivityLandingBinding

    @Inject
    lateinit var presenter: LandingPresenter<LandingView>

    /**
     * Assigned in setupViews before the presenter fetch; showLandingScreens and showParamSheet
     * inflate every row and sheet through it.
     */
    private var inflater: LayoutInflater? = null

    /**
     * Index in this list equals the child index of the row in llLandingScreens and the Int tag on
     * its clickable views, which is how clicks map back to a screen.
     */
    private var screens: ArrayList<LandingScreenModel>? = null

    // Total notifications sent, passed back with the result
    private var totalNotificationsCount: Int? = null

    // Currently selected landing screen
    private var selectedPosition: Int = -1

    /**
     * The value returned on Done; written by selectScreen, the param sheet callbacks,
     * UrlTextWatcher and restoreSelection, and replaced wholesale by the intent extra in
     * setupViews.
     */
    internal var landingModel: LandingModel = LandingModel()

    companion object {
        // Same key for the incoming extra and the result extra, so a caller can pass a previous
        // result back in to restore it.
        private const val KEY_PARAM_LANDING_MODEL = "param_landing_model"
        const val KEY_TOTAL_NOTIFICATION_COUNT = "TOTAL_NOTIFICATION_COUNT"
    }

    /**
     * Row tags are set to the screen index in showLandingScreens; a view without an Int tag is
     * ignored.
     */
    private val pageClickListener = View.OnClickListener { view ->
        if (view.tag is Int) {
            val position = view.tag as Int
            selectScreen(position)
        }
    }

    /**
     * Acts only on checking, because refreshRadioButtons unchecks every other radio and each of
     * those also triggers this listener with isChecked false.
     */
    private val radioCheckedListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        if (buttonView != null) {
            val position = buttonView.tag
            if (position is Int) {
                if (isChecked) {
                    selectScreen(position)
                }
            }
        }
    }

    /**
     * binding must exist before setupViews, which sets up the toolbar and Done button, and before
     * showLandingScreens adds rows to it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLandingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        injectDependencies()
        setupViews()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called by the presenter with the loaded screens; a null model leaves screens null, adds no
     * rows and selects nothing. Inside each row, llParamContainer holds the URL field or the
     * paramOne row as child 0, followed by the paramTwo row as the last child. For example, a
     * screen with both params gets [paramOne, paramTwo], while one with only paramTwo gets
     * [paramTwo], so child 0 and the last child are the same view.
     */
    override fun showLandingScreens(model: LandingScreenResponseModel?) {
        screens = model?.landingPages
        totalNotificationsCount = model?.totalNotificationsSent

        if (screens != null) {
            for (i in 0 until screens!!.size) {
                val layout = inflater?.inflate(R.layout.layout_landing_screen_group, binding.llLandingScreens, false) as LinearLayout

                val rlLandingScreenGroup = layout.findViewById<RelativeLayout>(R.id.rlScreenName)
                // Tagged with the index so pageClickListener can select this screen.
                rlLandingScreenGroup.tag = i
                rlLandingScreenGroup.setOnClickListener(pageClickListener)

                val tvScreenName = layout.findViewById<TextView>(R.id.tvLandingScreen)
                tvScreenName.text = screens!![i].name

                // Radio button
                val rbScreen = layout.findViewById<RadioButton>(R.id.rbLandingScreen)
                rbScreen.tag = i
                rbScreen.setOnCheckedChangeListener(radioCheckedListener)

                // Add url and param field
                if (screens!![i].type == AppConstants.DisplayType.URL.value) {
                    // Add url layout
                    val resource = R.layout.layout_landing_screen_param_edit_text
                    // The NameId is held by the watcher and written into landingModel.paramOne on
                    // every edit of this field.
                    val editTextContainer = inflater?.inflate(resource, layout, false) as LinearLayout
                    val etUrl = editTextContainer.findViewById<EditText>(R.id.et_url)
                    val tvInvalidUrl = editTextContainer.findViewById<TextView>(R.id.tv_invalid_url)
                    val nameId = NameId()

                    etUrl.addTextChangedListener(UrlTextWatcher(tvInvalidUrl, this, nameId))
                    val llParamContainer = layout.findViewById<LinearLayout>(R.id.llParamContainer)
                    llParamContainer.addView(editTextContainer)
                } else if (screens!![i].paramOne != null && screens!![i].paramOne?.values != null && screens!![i].paramOne!!.values!!.size > 0) {
                    // Add param one
                    val paramValues = screens!![i].paramOne?.values as ArrayList<NameId>
                    val paramContainer = inflater?.inflate(R.layout.layout_landing_screen_param, layout, false) as LinearLayout
                    val tvTitle = paramContainer.findViewById<TextView>(R.id.tvTitle)
                    tvTitle.text = screens!![i].paramOne?.label
                    val tvParam = paramContainer.findViewById<TextView>(R.id.tvParamName)
                    tvParam.text = paramValues[0].name
                    val rlParam = paramContainer.findViewById<RelativeLayout>(R.id.rlParamName)
                    // A pick from the sheet stores that entry as paramOne and relabels this row.
                    rlParam.setOnClickListener { showParamSheet(paramValues, object : LandingActivity.OnParamSelectedListener {
                        override fun onParamSelected(position: Int, param: NameId) {
                            landingModel.paramOne = paramValues[position]
                            val paramName = paramContainer.findViewById<TextView>(R.id.tvParamName)
                            paramName.text = param.name
                        }
                    }) }
                    val llParamContainer = layout.findViewById<LinearLayout>(R.id.llParamContainer)
                    llParamContainer.addView(paramContainer)
                }

                // Add param two
                if (screens!![i].paramTwo != null && screens!![i].paramTwo?.values != null && screens!![i].paramTwo!!.values!!.size > 0) {
                    val paramValues = screens!![i].paramTwo?.values as ArrayList<NameId>
                    val paramContainer = inflater?.inflate(R.layout.layout_landing_screen_param, layout, false) as LinearLayout
                    val tvTitle = paramContainer.findViewById<TextView>(R.id.tvTitle)
                    tvTitle.text = screens!![i].paramTwo?.label
                    val tvParam = paramContainer.findViewById<TextView>(R.id.tvParamName)
                    tvParam.text = paramValues[0].name
                    val rlParam = paramContainer.findViewById<RelativeLayout>(R.id.rlParamName)
                    rlParam.setOnClickListener { showParamSheet(paramValues, object : LandingActivity.OnParamSelectedListener {
                        override fun onParamSelected(position: Int, param: NameId) {
                            landingModel.paramTwo = paramValues[position]
                            val paramName = paramContainer.findViewById<TextView>(R.id.tvParamName)
                            paramName.text = param.name
                        }
                    }) }
                    val llParamContainer = layout.findViewById<LinearLayout>(R.id.llParamContainer)
                    llParamContainer.addView(paramContainer)
                }

                // Rows are appended in list order, which keeps child index equal to screen index.
                binding.llLandingScreens.addView(layout)
            }
        }

        // Restore selection
        if (!intent.hasExtra(KEY_PARAM_LANDING_MODEL)) {
            // With no incoming model the first screen is selected by default; with one,
            // restoreSelection matches it by value instead.
            if (screens != null && screens!!.size > 0) {
                selectScreen(0)
            }
        } else {
            if (screens != null && screens!!.size > 0) {
                val passedLandingModel = intent.getParcelableExtra<LandingModel>(KEY_PARAM_LANDING_MODEL)
                restoreSelection(passedLandingModel)
            }
        }
    }

    fun interface OnParamSelectedListener {
        fun onParamSelected(position: Int, value: NameId)
    }

    /**
     * Shows a bottom sheet with one TextView per value; tapping an item reports its index and
     * value to the listener and dismisses the sheet. A null list shows nothing.
     */
    @SuppressLint("SetTextI18n")
    fun showParamSheet(params: ArrayList<NameId>?, onParamSelectedListener: OnParamSelectedListener) {
        if (params != null) {
            val bottomSheetDialog = BottomSheetDialog(this)
            val view = inflater?.inflate(R.layout.layout_bottom_sheet_landing_screen, null)
            view?.findViewById<ImageView>(R.id.iv_close)?.setOnClickListener { bottomSheetDialog.dismiss() }
            view?.findViewById<TextView>(R.id.tv_heading)?.text = getString(R.string.select)
            val llParams = view?.findViewById<LinearLayout>(R.id.llParams)

            for (i in 0 until params.size) {
                val param = inflater?.inflate(R.layout.layout_param_item, llParams, false) as TextView?
                param?.text = params[i].name
                param?.setOnClickListener {
                    try {
                        val eventParams = HashMap<String, String?>()
                        eventParams["value"] = params[i].name.toString()
                    } catch (e: Exception) {
                    }
                    val param = params[i]
                    onParamSelectedListener.onParamSelected(i, param)
                    bottomSheetDialog.dismiss()
                }
                llParams?.addView(param)
            }
            bottomSheetDialog.setContentView(view!!)
            bottomSheetDialog.show()
        }
    }

    /**
     * Hides every row's param container, then shows only the selected row's, if it has a URL field
     * or any param values. For a URL screen whose field is empty or invalid it disables Done,
     * undoing the enable that selectScreen applied just before. For example, selecting a URL
     * screen with an empty field leaves Done disabled until UrlTextWatcher sees a valid URL.
     */
    fun updateParamVisibility() {
        // Nothing has been selected yet, so every container keeps its current visibility.
        if (selectedPosition == -1) return
        for (i in 0 until binding.llLandingScreens.childCount) {
            val layout = binding.llLandingScreens.getChildAt(i) as LinearLayout
            val llParamContainer = layout.findViewById<LinearLayout>(R.id.llParamContainer)
            llParamContainer.visibility = View.GONE
        }

        val selectedLandingPage = screens
        if (selectedLandingPage != null && selectedPosition >= 0 && selectedPosition < selectedLandingPage.size) {
            val screenModel = selectedLandingPage[selectedPosition]
            // URL screens always have a container to show; other screens need a non-empty paramOne
            // list.
            var anyParamValueAvailable = if (screenModel.type == AppConstants.DisplayType.URL.value) true else screenModel.paramOne?.values != null && screenModel.paramOne!!.values!!.size > 0
            // Param two values also count when its values list is not empty
            val paramTwoValues = selectedLandingPage[selectedPosition].paramTwo?.values
            if (paramTwoValues != null) {
                anyParamValueAvailable = anyParamValueAvailable || paramTwoValues.size > 0
            }
            if (anyParamValueAvailable) {
                val llParamContainer =
                    binding.llLandingScreens.getChildAt(selectedPosition).findViewById<LinearLayout>(R.id.llParamContainer)
                llParamContainer.visibility = View.VISIBLE

                if (selectedLandingPage[selectedPosition].type == AppConstants.DisplayType.URL.value) {
                    // Child 0 of a URL screen's container is the inflated URL field layout.
                    val etUrl = llParamContainer.getChildAt(0).findViewById<EditText>(R.id.et_url)
                    // Uses the same two checks as UrlTextWatcher; valid text leaves Done as
                    // selectScreen left it.
                    if (!URLUtil.isValidUrl(etUrl.text.toString().trim()) ||
                        !Patterns.WEB_URL.matcher(etUrl.text.toString().trim()).matches()
                    ) {
                        binding.btnDone.isEnabled = false
                        binding.btnDone.isFocusable = false
                    }
                }
            }
        }
    }

    /**
     * Finds the screen whose value equals the model's value, copies its name and value, and for
     * each param takes the entry from that screen's list whose id matches, relabelling its row. If
     * no screen matches, nothing changes here: selectedPosition stays -1 and landingModel keeps
     * what setupViews copied from the intent.
     */
    fun restoreSelection(model: LandingModel?) {
        if (screens != null && screens!!.size > 0) {
            for ((index, landingPage) in screens!!.withIndex()) {
                if (landingPage.value.equals(model?.value)) {
                    landingModel.name = model?.name
                    landingModel.value = model?.value
                    val layout = binding.llLandingScreens.getChildAt(index) as LinearLayout?

                    if (landingPage.paramOne?.values != null && landingPage.paramOne?.values?.size!! > 0) {
                        val values = landingPage.paramOne?.values as ArrayList<NameId>
                        values.forEach {
                            if (it.id == model?.paramOne?.id) {
                                landingModel.paramOne = it
                                // The paramOne row is child 0 of the container.
                                layout?.findViewById<LinearLayout>(R.id.llParamContainer)?.getChildAt(0)?.findViewById<TextView>(R.id.tvParamName)?.text = model?.paramOne?.name
                            }
                        }
                    }
                    if (landingPage.paramTwo?.values != null && landingPage.paramTwo?.values?.size!! > 0) {
                        val values = landingPage.paramTwo?.values as ArrayList<NameId>
                        values.forEach {
                            if (it.id == model?.paramTwo?.id) {
                                landingModel.paramTwo = it
                                // The paramTwo row is the container's last child.
                                layout?.findViewById<LinearLayout>(R.id.llParamContainer)?.let { it.getChildAt(it.childCount - 1) }?.findViewById<TextView>(R.id.tvParamName)?.text = model?.paramTwo?.name
                            }
                        }
                    }
                    // Must be set before refreshRadioButtons so that it checks this row and shows
                    // its params.
                    selectedPosition = index
                    // Checking the radio selects the screen with its first params; the restored ones are put back.
                    val restoredParamOne = landingModel.paramOne
                    val restoredParamTwo = landingModel.paramTwo
                    // Checking this radio fires radioCheckedListener, which calls selectScreen for
                    // the same index.
                    refreshRadioButtons()
                    landingModel.paramOne = restoredParamOne
                    landingModel.paramTwo = restoredParamTwo
                }
            }
        }
    }

    /**
     * Checks only the radio at selectedPosition and updates param visibility for it. Checking it
     * calls selectScreen again through the listener; because selectedPosition already equals that
     * index, the param reset is skipped. Setting isChecked to true again does not re-fire the
     * listener, so the cycle ends after one round.
     */
    fun refreshRadioButtons() {
        for (i in 0 until binding.llLandingScreens.childCount) {
            val layout = binding.llLandingScreens.getChildAt(i) as LinearLayout
            val rbScreen = layout.findViewById<RadioButton>(R.id.rbLandingScreen)
            if (i == selectedPosition) {
                rbScreen.isChecked = true
                updateParamVisibility()
            } else {
                rbScreen.isChecked = false
            }
        }
    }

    /**
     * Out-of-range positions, or calls before screens load, are ignored. Done is enabled on every
     * call, and the trailing refreshRadioButtons may disable it again for an invalid URL.
     */
    fun selectScreen(position: Int) {
        if (screens != null && (position >= 0 && position < screens!!.size)) {
            val screen = screens!![position]
            landingModel.name = screen.name
            landingModel.value = screen.value
            binding.btnDone.isEnabled = true
            binding.btnDone.isFocusable = true
            // On a change of screen, the params from the previous screen are cleared, then each one
            // and its row's label is set to its first value if the screen has any, or to the URL typed.
            if (position != selectedPosition) {
                landingModel.paramOne = null
                landingModel.paramTwo = null
                // Row child index equals screen index, so this is the selected screen's container.
                val llParamContainer = binding.llLandingScreens.getChildAt(position)?.findViewById<LinearLayout>(R.id.llParamContainer)
                if (screen.paramOne?.values != null && screen.paramOne?.values?.size!! > 0) {
                    val paramValues = screen.paramOne?.values as ArrayList<NameId>
                    landingModel.paramOne = paramValues[0]
                    // On a URL screen child 0 is the URL field, not a param row, so its label is
                    // not touched.
                    if (screen.type != AppConstants.DisplayType.URL.value) {
                        llParamContainer?.getChildAt(0)?.findViewById<TextView>(R.id.tvParamName)?.text = paramValues[0].name
                    }
                }
                if (screen.paramTwo?.values != null && screen.paramTwo?.values?.size!! > 0) {
                    val paramValues = screen.paramTwo?.values as ArrayList<NameId>
                    landingModel.paramTwo = paramValues[0]
                    llParamContainer?.let { it.getChildAt(it.childCount - 1) }?.findViewById<TextView>(R.id.tvParamName)?.text = paramValues[0].name
                }
                // A URL screen chosen again keeps the URL still typed in its field.
                if (screen.type == AppConstants.DisplayType.URL.value) {
                    llParamContainer?.getChildAt(0)?.findViewById<EditText>(R.id.et_url)?.text?.toString()?.trim()
                        ?.takeIf { it.isNotEmpty() }?.let { url -> landingModel.paramOne = NameId().apply { name = url } }
                }
            }

            // Updated only after the comparison above, which needs the previous selection.
            selectedPosition = position
            refreshRadioButtons()
        }
    }

    /**
     * The presenter is attached here, before setupViews calls fetchLandingScreens.
     */
    private fun injectDependencies() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    /**
     * Detaches the presenter before the activity is torn down.
     */
    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    private fun setupToolbar() {
        binding.toolbar.title = getString(R.string.title_landing)
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Must run after injectDependencies, since it uses the presenter.
     */
    private fun setupViews() {
        setupToolbar()
        // Get data from intent
        if (intent.hasExtra(KEY_PARAM_LANDING_MODEL)) {
            // A missing extra, or one of another type, leaves the default empty LandingModel.
            val model = intent.getParcelableExtra<Parcelable?>(KEY_PARAM_LANDING_MODEL) as? LandingModel
            if (model != null) {
                this.landingModel = model
            }
        }

        // Assigned before the fetch because showLandingScreens inflates rows through it.
        inflater = LayoutInflater.from(this)

        // Load data
        presenter.fetchLandingScreens()

        // Click listeners
        binding.btnDone.setOnClickListener {
            // Returns the current landingModel under the same key it was received with, together
            // with the count taken from the last response.
            val resultIntent = Intent()
            resultIntent.putExtra(KEY_PARAM_LANDING_MODEL, landingModel)
            resultIntent.putExtra(KEY_TOTAL_NOTIFICATION_COUNT, totalNotificationsCount)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }
}
