/*
 * Shows a form for a folder name and optional tags, then asks NewFolderViewModel to create or
 * update a folder according to an integer type passed in the launching intent. onCreate copies the
 * intent extras into the view model, then setupViews binds the UI and observeViewModel subscribes
 * to six LiveData results. The menu option checks the name and calls the view model method chosen
 * by type. Each result handler shows loading, and on success sets RESULT_OK, sometimes with name
 * and tag extras, then finishes. Tag picking goes through fetchTags or straight to
 * SelectTagsActivity, and the list that comes back replaces the view model's selected tags.
 */
package co.valmera.app.ui.common.freeresources.studymaterial.newfolder

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity
import co.valmera.app.utils.CommonUtils
import resource.Resource
import databinding.ActivityNewFolderBinding
import utils.ViewUtils
import validation.FolderNameValidator
import viewmodel.NewFolderViewModel

class NewFolderActivity : BaseActivity() {
    /**
     * Registered when the object is built, because the Activity Result API rejects registration
     * once the activity has reached STARTED; every tag picker result is delivered to
     * onTagsSelected.
     */
    private val tagsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){ onTagsSelected(it) }

    lateinit var viewModel: NewFolderViewModel
    lateinit var binding: ActivityNewFolderBinding

    /**
     * Extra keys: PARAM_FOLDER_NAME, PARAM_FOLDER_TAGS and IS_BATCH_NEW_FOLDER are written into
     * result intents, and the others are read from the launching intent.
     */
    companion object{
        private const val PARAM_TYPE = "PARAM_TYPE"
        private const val PARAM_NAME = "PARAM_NAME"
        private const val PARAM_TAGS = "PARAM_TAGS"
        private const val PARAM_PARENT_FOLDER = "PARAM_PARENT_FOLDER"
        private const val PARAM_BATCH_RESOURCE = "PARAM_BATCH_RESOURCE"
        private const val PARAM_BATCH_RESOURCE_ID = "PARAM_BATCH_RESOURCE_ID"
        private const val PARAM_FILTER_VISIBLE = "PARAM_FILTER_VISIBLE"
        private const val PARAM_ID = "PARAM_ID"
        private const val PARAM_FOLDER_NAME = "PARAM_FOLDER_NAME"
        private const val PARAM_TEST_FOLDER_ID = "PARAM_TEST_FOLDER_ID"
        private const val PARAM_TEST_PARENT_FOLDER_ID = "PARAM_TEST_PARENT_FOLDER_ID"
        private const val PARAM_FOLDER_TAGS = "PARAM_FOLDER_TAGS"
        private const val IS_BATCH_NEW_FOLDER = "IS_BATCH_NEW_FOLDER"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityNewFolderBinding.inflate(layoutInflater)
        setContentView(binding.root)

        viewModel = ViewModelProvider(this, viewModelFactory)[NewFolderViewModel::class.java]

        injectDependencies()

        // The type decides the title, menu label and action, so without it the screen cannot work;
        // the early return stops setup from running after finish().
        if (!intent.hasExtra(PARAM_TYPE)) {
            showError(R.string.error_loading)
            finish()
            return
        }

        // get init data
        viewModel.setType(intent.getIntExtra(PARAM_TYPE, -1))
        // Name, id and the two test ids are set only when present, so the view model keeps its own
        // values otherwise; parent folder and batch resource id default to -1, filter visibility
        // to true, and tags to an empty list.
        if (intent.hasExtra(PARAM_NAME))
            viewModel.setFolderName(intent.getStringExtra(PARAM_NAME))
        if (intent.hasExtra(PARAM_ID))
            viewModel.setFolderId(intent.getIntExtra(PARAM_ID, -1))
        viewModel.setInitialTags(intent.getParcelableArrayListExtra<NameId>(PARAM_TAGS) ?: arrayListOf())
        if (intent.hasExtra(PARAM_TEST_FOLDER_ID))
            viewModel.setTestFolderId(intent.getStringExtra(PARAM_TEST_FOLDER_ID))
        if (intent.hasExtra(PARAM_TEST_PARENT_FOLDER_ID))
            viewModel.setTestParentFolderId(intent.getStringExtra(PARAM_TEST_PARENT_FOLDER_ID))
        viewModel.setParentFolderId(intent.getIntExtra(PARAM_PARENT_FOLDER, -1))
        viewModel.setBatchResource(intent.getStringExtra(PARAM_BATCH_RESOURCE))
        viewModel.setFilterVisible(intent.getBooleanExtra(PARAM_FILTER_VISIBLE, true))
        viewModel.setBatchResourceId(intent.getIntExtra(PARAM_BATCH_RESOURCE_ID, -1))

        // setup views
        setupViews()

        // observe view model
        observeViewModel()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        val item = menu?.findItem(R.id.option_1)
        // Types 4, 5, 6 and 8 label the single option "save", and every other type labels it
        // "add".
        if (viewModel.folderType() == 4 || viewModel.folderType() == 5 || viewModel.folderType() == 6 || viewModel.folderType() == 8) {
            item?.setTitle(R.string.save)
        } else {
            item?.setTitle(R.string.add)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else if (item.itemId == R.id.option_1) {
            // An empty or invalid name shows a toast and consumes the click without calling the
            // view model.
            if (binding.etFolderName.text.isEmpty()) {
                showToast(getString(R.string.enter_folder_name))
                return true
            }

            if (FolderNameValidator.containsSpecialCharacters(binding.etFolderName.text.toString())) {
                showToast(getString(R.string.folder_name_special_characters_warning))
                return true
            }

            // Stored before dispatch so the view model call, and later returnFolderWithTags, read
            // the text as typed.
            viewModel.setFolderName(binding.etFolderName.text.toString())

            // For types 4, 5, 6 and 8 the boolean says whether any tags are selected, e.g. two
            // selected tags pass true; a type with no branch here only stores the name.
            when (viewModel.folderType()) {
                1 -> {
                    viewModel.createBatchFolder()
                }
                2 -> {
                    viewModel.updateBatchFolder()
                }
                3 -> {
                    viewModel.createTestFolder()
                }
                4 -> {
                    if (viewModel.selectedTags().size > 0)
                        viewModel.createSubFolder(true)
                    else
                        viewModel.createSubFolder(false)
                }
                5 -> {
                    if (viewModel.selectedTags().size > 0)
                        viewModel.updateSubFolder(true)
                    else
                        viewModel.updateSubFolder(false)
                }
                6 -> {
                    if (viewModel.selectedTags().size > 0) {
                        viewModel.createFolderWithTags(true)
                    } else {
                        viewModel.createFolderWithTags(false)
                    }
                }
                8 -> {
                    if (viewModel.selectedTags().size > 0) {
                        viewModel.updateFolderWithTags(true)
                    } else {
                        viewModel.updateFolderWithTags(false)
                    }
                }
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A non-empty selection, from an earlier fetch or pick, reopens the picker with the current
     * choices; otherwise tags are fetched, and the picker opens from onTagsLoaded once tagsResult
     * succeeds.
     */
    private fun onTagsClick(){
        if(viewModel.selectedTags().size > 0){
            openTagSelection()

        }else{
            viewModel.fetchTags()
        }
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        // Types 1 to 3 get the "new folder" title and all other types get "edit folder".
        if (viewModel.folderType() == 1 || viewModel.folderType() == 2 || viewModel.folderType() == 3)
            supportActionBar?.title = getString(R.string.new_folder)
        else
            supportActionBar?.title = getString(R.string.edit_folder)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupViews() {
        setupToolbar()

        if(viewModel.folderName() != null){
            binding.etFolderName.setText(viewModel.folderName())
        }
        // Flags each initial tag as selected, then shows their joined names in the tags label.
        for(i in viewModel.initialTags()){
            i.isSelected = true
        }

        binding.tvTags.text = CommonUtils.joinNames(viewModel.initialTags())

        binding.layoutTags.setOnClickListener { onTagsClick() }

        // The tags row and its section are shown or hidden together from the view model's
        // isTagsVisible.
        binding.layoutTags.visibility = ViewUtils.toVisibility(viewModel.isTagsVisible())
        binding.tagsSection.visibility = ViewUtils.toVisibility(viewModel.isTagsVisible())

    }

    /**
     * Each LiveData is observed with this activity as lifecycle owner, so handlers run only while
     * it is active and stop when it is destroyed.
     */
    private fun observeViewModel(){

        viewModel.newBatchFolderResult().observe(this){
            onBatchFolderCreated(it)
        }
        viewModel.updateFolderResult().observe(this){
            onFolderUpdated(it)
        }

        viewModel.createFolderResult().observe(this){
            onResourceResult(it)
        }
        viewModel.createFolderWithTagsResult().observe(this){
            onFolderCreated(it)
        }
        viewModel.tagsResult().observe(this){
            onTagsResult(it)
        }
        viewModel.batchFolderResult().observe(this){
            onBatchResult(it)
        }
    }



    /// RESULT HANDLING
    private fun onBatchResult(res: Resource<Any>){
        // On error only the loader is hidden, with no message, and the screen stays open.
        when(res.status){
            ResourceStatus.LOADING -> showLoading()

            ResourceStatus.SUCCESS -> {
                hideLoading()
                finishWithOkFromBatch()
            }

            ResourceStatus.ERROR -> {
                hideLoading()
            }
        }
    }

    private fun onTagsSelected(res: ActivityResult){
        // A cancelled picker leaves both the selection and the label unchanged; on OK a missing
        // "PARAM_ITEMS" list becomes an empty selection.
        if (res.resultCode == Activity.RESULT_OK) {
            viewModel.setSelectedTags(res.data?.getParcelableArrayListExtra("PARAM_ITEMS") ?: arrayListOf())
            binding.tvTags.text = viewModel.folderTagsText()
        }
    }


    private fun onTagsResult(res: Resource<Any>){
        when(res.status){
            ResourceStatus.LOADING -> {
                showLoading()
            }
            ResourceStatus.SUCCESS -> {
                hideLoading()
                // Unchecked cast of the payload; null data becomes an empty list, which still
                // opens the picker.
                onTagsLoaded(res.data as ArrayList<NameId>? ?: arrayListOf())
            }
            ResourceStatus.ERROR -> {
                hideLoading()
                onError(res.error?.localizedMessage)
            }
        }
    }


    /**
     * Handles createFolderWithTagsResult; on success it returns the name and selected tags to the
     * caller instead of a bare OK.
     */
    private fun onFolderCreated(res: Resource<Any>){
        when(res.status){
            ResourceStatus.LOADING -> {
                showLoading()
            }
            ResourceStatus.SUCCESS -> {
                hideLoading()
                hideKeyboard()
                returnFolderWithTags()
            }
            ResourceStatus.ERROR -> {
                hideLoading()
                hideKeyboard()
                onError(res.error?.localizedMessage)
            }
        }
    }

    /**
     * Handles createFolderResult; on success it finishes with RESULT_OK and no data.
     */
    private fun onResourceResult(res: Resource<Any>){
        when(res.status){
            ResourceStatus.LOADING -> {
                showLoading()
            }
            ResourceStatus.SUCCESS -> {
                hideLoading()
                hideKeyboard()
                finishWithOk()
            }
            ResourceStatus.ERROR -> {
                hideLoading()
                hideKeyboard()
                onError(res.error?.localizedMessage)
            }
        }
    }


    /**
     * On error the loader and keyboard are hidden with no message, and the user stays on the form.
     */
    private fun onFolderUpdated(res: Resource<Any>){
        when(res.status){
            ResourceStatus.LOADING -> {
                showLoading()
            }
            ResourceStatus.SUCCESS -> {
                hideLoading()
                hideKeyboard()
                finishWithOkFromFolder()
            }
            ResourceStatus.ERROR -> {
                hideLoading()
                hideKeyboard()
            }
        }
    }

    /**
     * Like onFolderUpdated, but on success returns an intent flagged IS_BATCH_NEW_FOLDER.
     */
    private fun onBatchFolderCreated(res: Resource<Any>){
        when(res.status){
            ResourceStatus.LOADING -> {
                showLoading()
            }
            ResourceStatus.SUCCESS -> {
                hideLoading()
                hideKeyboard()
                returnNewFolder()
            }
            ResourceStatus.ERROR -> {
                hideLoading()
                hideKeyboard()
            }
        }
    }


    /// FINISH ACTIVITY HANDLING
    private fun returnNewFolder(){
        // Inside apply, this is the new Intent, so it becomes the result data before finish runs.
        Intent().apply {
            putExtra(IS_BATCH_NEW_FOLDER, true)
            setResult(RESULT_OK, this)
            finish()
        }
    }

    /**
     * Same as finishWithOkFromBatch and finishWithOk: RESULT_OK with no data intent.
     */
    private fun finishWithOkFromFolder(){
        setResult(RESULT_OK)
        finish()
    }

    private fun returnFolderWithTags(){
        // Only flagged items are returned, e.g. a selection of three with one flagged yields a
        // one-element PARAM_FOLDER_TAGS list.
        val tags = arrayListOf<NameId>()
        for(i in viewModel.selectedTags()){
            if(i.isSelected){
                tags.add(i)
            }
        }
        setResult(RESULT_OK, Intent().putExtra(PARAM_FOLDER_NAME, viewModel.folderName()).putParcelableArrayListExtra(PARAM_FOLDER_TAGS, tags))
        finish()
    }

    private fun finishWithOkFromBatch(){
        setResult(RESULT_OK)
        finish()
    }

    private fun finishWithOk(){
        setResult(RESULT_OK)
        finish()
    }


    private fun onTagsLoaded(tags: ArrayList<NameId>){
        // Types 1 to 3 pass the fetched list as is; other types first flag fetched tags the folder
        // already had.
        if(viewModel.folderType() == 1 || viewModel.folderType() == 2 || viewModel.folderType() == 3){
            viewModel.setSelectedTags(tags)
            openTagSelection()
        }else{
            // pre-select the tags the folder already had
            for(i in tags) {
                // Matches by id rather than by object; e.g. initial ids {2, 5} against fetched ids
                // 1, 2, 3 flag only 2, and break ends the inner scan at the first match.
                for (j in viewModel.initialTags()) {
                    if (j.id == i.id) {
                        i.isSelected = true
                        break
                    }
                }
            }

            viewModel.setSelectedTags(tags)
            openTagSelection()
        }
    }

    private fun openTagSelection(){
        // Sends the current selection as the selectable list and asks the picker to offer its add
        // option; the result comes back through tagsLauncher.
        Intent(this, SelectTagsActivity::class.java)
            .putExtra("PARAM_SHOW_ADD_OPTION", true)
            .putParcelableArrayListExtra("param_selectable_list", viewModel.selectedTags())
            .let { tagsLauncher.launch(it) }
    }


    private fun injectDependencies(){
        // Fills this activity's injected members from activityComponent.
        activityComponent.inject(this)
    }

    override fun hideKeyboard() {
        // The window token comes from the focused view, so with nothing focused the call is
        // skipped and the keyboard stays as it is.
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

}
