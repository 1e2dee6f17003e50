/*
 * Shows a searchable list of batch or course recipients and lets the user select them, in one of
 * two modes. In picker mode, entered through createIntent, each row is a radio option, and Done
 * asks the presenter to create a broadcast template for the one chosen id; openVideoEditForm then
 * opens the resulting form. Otherwise several rows can be selected, a select-all toggle is shown,
 * and Done returns the selected and unselected lists plus the all-selected flag as the activity
 * result. onCreate reads the extras and attaches the presenter, setupViews asks it to load
 * recipients, and the view callback showRecipients builds the adapter. The adapter's selection
 * listener keeps both maps, selectedId and the label in step.
 */
package co.valmera.app.ui.common.notifications.create.notificationRecipients.notificationRecipientsDetails

import adapters.RecipientsAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.grow.videos.TemplateForm
import co.valmera.app.data.model.notifications.NotificationRecipientsModel
import co.valmera.app.data.model.notifications.RecipientModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.grow.videos.VideoEditFormActivity
import co.valmera.app.utils.AppConstants
import databinding.RecipientDetailsBinding
import javax.inject.Inject
import mvp.NotificationRecipientsDetailsMvpPresenter
import mvp.NotificationRecipientsDetailsMvpView

class RecipientDetailsActivity : BaseActivity(), NotificationRecipientsDetailsMvpView {

    companion object {
        private const val PARAM_RECIPIENT_TYPE = "PARAM_RECIPIENT_TYPE"
        private const val PARAM_SELECTED_ARRAY = "PARAM_SELECTED_ARRAY"
        private const val PARAM_UNSELECTED_ARRAY = "PARAM_UNSELECTED_ARRAY"
        private const val PARAM_ALL_SELECTED = "PARAM_ALL_SELECTED"
        private const val IS_USED_AS_PICKER = "IS_USED_AS_PICKER"
        private const val PARAM_TEMPLATE_ID = "PARAM_TEMPLATE_ID"
        private const val PARAM_CATEGORY_TYPE = "PARAM_CATEGORY_TYPE"

        /**
         * Only picker mode is launched here. templateId is later handed to
         * createBroadcastTemplate, and categoryType is forwarded to the video edit form.
         */
        fun createIntent(context: Context, templateId: String, type: String, categoryType: String?): Intent {
            val intent = Intent(context, RecipientDetailsActivity::class.java)
            intent.putExtra(IS_USED_AS_PICKER, true)
            intent.putExtra(PARAM_TEMPLATE_ID, templateId)
            intent.putExtra(PARAM_RECIPIENT_TYPE, type)
            intent.putExtra(PARAM_CATEGORY_TYPE, categoryType)
            return intent
        }
    }

    @Inject
    lateinit var presenter: NotificationRecipientsDetailsMvpPresenter<NotificationRecipientsDetailsMvpView>
    private lateinit var binding: RecipientDetailsBinding
    lateinit var adapter: RecipientsAdapter

    /** Flag to indicate if "Select All" option is on*/
    var allSelectedFlag = 0

    /**
     * Holds the search layout found by id in setupViews, which opens the search view when tapped.
     */
    var searchLayout: LinearLayout? = null

    /** Signifies that this activity is used as a picker */
    private var usedAsPicker = false
    /**
     * Both maps are keyed by the recipient's value, so a recipient appears at most once per map,
     * and the selection listener moves an entry from one map to the other on each toggle.
     */
    var selectedRecipients = HashMap<Int, RecipientModel>()
    var unselectedRecipients = HashMap<Int, RecipientModel>()
    /**
     * Stays at the INVALID sentinel until a picker row is selected, and goes back to it when that
     * row is deselected. submitSelection refuses to submit while it is INVALID.
     */
    private var selectedId: Int = AppConstants.TriState.INVALID.value
    private var selectedName: String? = null

    fun injectDependencies() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    override fun onDestroy() {
        // If the type extra was missing, injectDependencies never ran and the lateinit presenter
        // is unset, so reading it without this check would throw.
        if (this::presenter.isInitialized) {
            presenter.onDetach()
        }
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = RecipientDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // usedAsPicker stays false unless the launching intent carries the flag.
        if (intent.hasExtra(IS_USED_AS_PICKER)){
            usedAsPicker = intent?.getBooleanExtra(IS_USED_AS_PICKER, false) ?: false
        }
        // With no recipient type, nothing is injected or set up and the activity just finishes.
        val type: String? = intent.getStringExtra(PARAM_RECIPIENT_TYPE)
        type?.let {
            injectDependencies()
            setupViews(it)
        }
        type ?: finish()
    }

    fun setupViews(type: String) {
        setupToolbar()
        setupSearchView()
        searchLayout = findViewById(R.id.layout_search)
        searchLayout?.setOnClickListener {
            onSearchClicked()
        }
        // Loading starts before any adapter exists, so the search and select-all handlers check
        // adapter.isInitialized until showRecipients creates it.
        presenter.loadRecipients(type)

        // Only "batch" and "course" get a custom button label. Any other type keeps the layout's
        // default text.
        if (usedAsPicker) {
            when (intent.getStringExtra(PARAM_RECIPIENT_TYPE)) {
                "batch" -> binding.buttonDone.text = getString(R.string.add_batch)
                "course" -> binding.buttonDone.text = getString(R.string.add_course)
            }
        }

        binding.buttonDone.setOnClickListener {
            submitSelection(type)
        }

        // A single-choice picker has no select-all, so the toggle is hidden rather than wired up.
        if (usedAsPicker){
            binding.labelSelectAll.visibility = View.GONE
        } else {
            binding.labelSelectAll.setOnClickListener {
                // Flips the flag between 0 and 1; for example, 0 becomes 1, the label reads
                // "deselect all", and the adapter is told to select every row.
                allSelectedFlag = (if (allSelectedFlag == 1) 0 else 1)
                setSelectAllLabel(allSelectedFlag == 1)
                if (this::adapter.isInitialized) {
                    adapter.updateSelectAll(allSelectedFlag)
                }
            }
        }
    }

    /**
     * Does nothing in picker mode, because the select-all label is hidden there.
     */
    private fun setSelectAllLabel(allSelected: Boolean) {
        if (usedAsPicker){
            return
        } else {
            if (allSelected){
                binding.labelSelectAll.text = getString(R.string.deselect_all)
            } else {
                binding.labelSelectAll.text = getString(R.string.select_all)
            }
        }
    }

    fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        if (usedAsPicker){
            when (intent.getStringExtra(PARAM_RECIPIENT_TYPE)) {
                "batch" -> binding.toolbar.title = resources.getString(R.string.choose_batch)
                "course" -> binding.toolbar.title = resources.getString(R.string.choose_course)
            }
        } else {
            binding.toolbar.title = resources.getString(R.string.select_recipients)
        }
        setSupportActionBar(binding.toolbar)
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun setupSearchView() {
        // Paints the SearchView's internal search plate white by looking it up through its view
        // id.
        val searchPlate = binding.searchBar.searchView.findViewById(R.id.search_plate) as View
        searchPlate.setBackgroundColor(resources.getColor(R.color.white))
        binding.searchBar.searchView.setOnSearchClickListener { binding.searchBar.layoutSearch.visibility = View.GONE }
        // Returning false leaves the SearchView's own close handling in place after the
        // placeholder layout is shown again.
        binding.searchBar.searchView.setOnCloseListener {
            binding.searchBar.layoutSearch.visibility = View.VISIBLE
            false
        }

        binding.searchBar.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                if (this@RecipientDetailsActivity::adapter.isInitialized) {
                    // An empty query is passed as null, which clears the filter. The count label
                    // is then refreshed from the adapter's visible items.
                    if (TextUtils.isEmpty(newText)) {
                        adapter.filter(null)
                    } else {
                        adapter.filter(newText)
                    }
                    updateCountLabel()
                }
                return true
            }
        })
    }

    fun onSearchClicked() {
        // Expands the search view only if it is collapsed, hiding the placeholder layout in its
        // place.
        if (binding.searchBar.searchView.isIconified) {
            binding.searchBar.layoutSearch.visibility = View.GONE
            binding.searchBar.searchView.isIconified = false
        }
    }

    override fun showRecipients(recipients: NotificationRecipientsModel, type: String) {
        /** Contains the list of all previously selected recipients */
        if (intent.hasExtra(PARAM_SELECTED_ARRAY)) {
            selectedRecipients = toRecipientMap(intent.getParcelableArrayListExtra(
                PARAM_SELECTED_ARRAY))
        }
        if (intent.hasExtra(PARAM_UNSELECTED_ARRAY)) {
            unselectedRecipients = toRecipientMap(
                intent.getParcelableArrayListExtra(PARAM_UNSELECTED_ARRAY))
        }
        if (intent.hasExtra(PARAM_ALL_SELECTED)) {
            allSelectedFlag = intent.getIntExtra(PARAM_ALL_SELECTED, 0)
        }

        // An unknown type returns before any adapter is built. The !! throws if the matching data
        // list is null.
        val recipientsList: ArrayList<RecipientModel> =
            when (type) {
                "batch" ->
                    recipients.data?.responseData?.batchData!!
                "course" ->
                    recipients.data?.responseData?.courseData!!
                else -> return
            }

        // A picker starts with no choice: any restored selection is dropped, and every row is
        // switched to radio style.
        if (usedAsPicker){
            // Remove all selection in case of a picker
            selectedRecipients.clear()
            recipientsList.forEach {
                it.type = "radio"
            }
        }

        /** Restore all previously selected recipients */
        if (selectedRecipients.size > 0) {
            // Marks rows whose value matches a restored entry; for example, a saved entry with
            // value 7 ticks the list row with value 7. This checks every saved entry against every
            // row.
            selectedRecipients.forEach { entry ->
                recipientsList.forEachIndexed { index, recipientModel ->
                    if (entry.value.value == recipientModel.value)
                        recipientsList[index].isSelected = true
                }
            }
        }

        // An empty list leaves the adapter uninitialized, so the count label is never set, and the
        // search and select-all handlers skip their adapter calls.
        if (recipientsList.size > 0) {
            adapter = RecipientsAdapter(this, recipientsList, object : RecipientsAdapter.SelectionListener {
                override fun onSelectionChanged(recipient: RecipientModel, updateLabel: Boolean) {
                    // A selected row moves from the unselected map into the selected map. In
                    // picker mode it also becomes the current choice for submission.
                    if (recipient.isSelected) {
                        if (usedAsPicker) {
                            selectedId = recipient.value
                            selectedName = recipient.name
                        }
                        unselectedRecipients.remove(recipient.value)
                        selectedRecipients[recipient.value] = recipient
                        // The flag and label switch to all-selected only when updateLabel is false
                        // and the adapter reports that every row is selected.
                        if (adapter.isAllSelected() && !updateLabel) {
                            allSelectedFlag = 1
                            setSelectAllLabel(true)
                        }
                    } else {
                        if (!recipient.isSelected) {
                            // The stored picker choice is cleared only when the row being
                            // deselected is the one currently chosen.
                            if (selectedId == recipient.value) {
                                selectedId = AppConstants.TriState.INVALID.value
                                selectedName = null
                            }
                        }
                        selectedRecipients.remove(recipient.value)
                        unselectedRecipients[recipient.value] = recipient
                        // When updateLabel is false, any deselection turns the all-selected flag
                        // and label off.
                        if (!updateLabel){
                            allSelectedFlag = 0
                            setSelectAllLabel(false)
                        }
                    }
                }
            })
            adapter.setReadOnly(false)
            binding.recyclerView.layoutManager = LinearLayoutManager(this)
            binding.recyclerView.adapter = adapter

            // Sets the label from the restored state, so a list that is fully preselected opens
            // showing "deselect all".
            if (adapter.isAllSelected()){
                setSelectAllLabel(true)
            } else {
                setSelectAllLabel(false)
            }

            updateCountLabel()
        }
    }

    /**
     * Counts only visible items, so the number follows the search filter. The adapter must already
     * exist, which callers make sure of before calling.
     */
    private fun updateCountLabel() {
        when(intent.getStringExtra(PARAM_RECIPIENT_TYPE)) {
            "batch" -> {
                binding.textViewCount.text = getString(R.string.batches_recipientList, adapter.getVisibleItems().size)
            }
            "course" -> {
                binding.textViewCount.text = getString(R.string.courses_recipientList, adapter.getVisibleItems().size)
            }
        }
    }

    /**
     * A null form shows an error toast. Otherwise the edit form opens with SINGLE_TOP and the
     * category type from the launching intent.
     */
    override fun openVideoEditForm(form: TemplateForm?) {
        if (form==null) {
            showToast(getString(R.string.something_went_wrong))
            return
        } else {
            startActivity(VideoEditFormActivity.createIntent(this@RecipientDetailsActivity, form, true, intent.getStringExtra(PARAM_CATEGORY_TYPE))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }
    }

    /**
     * Entries come out in the HashMap's iteration order, not the order shown in the list.
     */
    fun toRecipientList(map: HashMap<Int, RecipientModel>): ArrayList<RecipientModel> {
        val recipients = arrayListOf<RecipientModel>()
        map.forEach {
            recipients.add(it.value)
        }
        return recipients
    }

    /**
     * A null list gives an empty map. If two items share a value, the later one replaces the
     * earlier.
     */
    fun toRecipientMap(list: ArrayList<RecipientModel>?): HashMap<Int, RecipientModel> {
        val recipients = hashMapOf<Int, RecipientModel>()
        if (list==null) {
            return recipients
        }
        list.forEach {
            recipients[it.value] = it
        }

        return recipients
    }

    /**
     * Picker mode submits the single chosen id. Batch passes it as the third argument of
     * createBroadcastTemplate and course as the second, with null in the other slot. If templateId
     * is null, nothing is sent and no error is shown.
     */
    fun submitSelection(type: String) {
        if (usedAsPicker) {
            val templateId = intent.getStringExtra(PARAM_TEMPLATE_ID)

            when (intent.getStringExtra(PARAM_RECIPIENT_TYPE)) {
                "batch" -> {
                    if (selectedRecipients.size == 0 || selectedId == AppConstants.TriState.INVALID.value)
                    {
                        showError(R.string.request_choose_batch)
                    } else {
                        templateId?.let {
                            presenter.createBroadcastTemplate(it, null, selectedId.toString())
                        }
                    }
                }
                "course" -> {
                    if (selectedRecipients.size == 0 || selectedId == AppConstants.TriState.INVALID.value)
                    {
                        showError(R.string.request_choose_course)
                    } else {
                        templateId?.let {
                            presenter.createBroadcastTemplate(it, selectedId.toString(), null)
                        }
                    }
                }
            }
        } else {
            // Non-picker mode returns the flag, both lists and the type under the same keys
            // showRecipients reads, with result code 143, and then finishes.
            val intent = Intent()
            intent.putExtra(PARAM_ALL_SELECTED, allSelectedFlag)
            intent.putParcelableArrayListExtra(PARAM_SELECTED_ARRAY, toRecipientList(selectedRecipients))
            intent.putParcelableArrayListExtra(PARAM_UNSELECTED_ARRAY, toRecipientList(unselectedRecipients))
            intent.putExtra(PARAM_RECIPIENT_TYPE, type)

            setResult(143, intent)
            finish()
        }
    }
}
