/*
 * Collects one contact's name, mobile number and email from a form, checks them against the
 * organization's rules, and sends the result through ContactsViewModel as a new contact or as an
 * update to an existing student. onCreate checks the intent extras, then sets up the view model,
 * the visible fields and toolbar, and the observers, in that order. The Done menu item runs
 * submitContact. The view model's two LiveData streams report back to onAddStudentsResult and
 * onStudentErrorsResult. Error results open AddStudentBottomSheetFragment, which calls back into
 * this activity through ContactErrorListener.
 */
package co.valmera.app.ui.tutor.batchdetails.students.addstudent.addmanually

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.data.model.student.ContactErrorModel
import co.valmera.app.data.model.student.StudentErrorModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.tutor.batchdetails.students.bau.AddStudentBottomSheetFragment
import co.valmera.app.ui.tutor.batchdetails.students.bau.StudentErrorListInfoActivity
import co.valmera.app.utils.AppConstants
import contacts.ContactsViewModel
import databinding.ActivityAddContactBinding
import helpers.DeeplinkNavigator
import resource.Resource
import utils.ViewUtils

class AddContactManuallyActivity : BaseActivity(), AddStudentBottomSheetFragment.ContactErrorListener {
    // viewModel and binding
    private lateinit var viewModel: ContactsViewModel
    /**
     * Assigned in onCreate. Any getBinding call made before that throws.
     */
    private var binding: ActivityAddContactBinding? = null

    /**
     * Rebuilt on every submit that passes validation, so it holds at most the one contact just
     * submitted. getStudentList reads it to build the activity result.
     */
    private var contactsToAdd: ArrayList<ContactModel>? = null

    //contact fields validation
    private var mobileRequired: Boolean = false
    /**
     * submitContact reads these two flags to decide which fields must be filled and checked.
     * setupUserInfoFields sets them.
     */
    private var emailRequired: Boolean = false
    /**
     * Stays null when the organization has no mobileRegex. It is passed as-is to
     * ViewUtils.isValidMobile.
     */
    private var mobileValidator: Regex? = null
    /**
     * setupUserInfoFields overwrites this. Any value other than BOTH or EMAIL falls into the
     * mobile-only branch.
     */
    private var saveInfoType: Int = AppConstants.ContactChannel.MOBILE.value

    //add type and other fields
    private var batchCode: String? = null
    /**
     * A value of 4 sends new contacts and 5 changes the title to add_parent. onCreate requires the
     * extra to be present, so the default of 4 only matters if the extra holds no int.
     */
    private var addType = 0
    /**
     * Filled in when an error result arrives. openStudentErrorList reads it, and its extras are
     * null until then.
     */
    private var studentErrorModel: StudentErrorModel? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddContactBinding.inflate(layoutInflater)
        setContentView(getBinding().root)

        // Both the batch code string and the add-type extra are required. Without them the
        // activity closes before any view model or observer is set up.
        if (intent == null || intent.getStringExtra("PARAM_BATCH_CODE") == null || !intent.hasExtra("param_add_type")) {
            showToast(getString(R.string.error))
            finish()
            return
        }
        batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
        addType = intent.getIntExtra("param_add_type", 4)
        // setupViewModel must run first, because setupUserInfoFields reads
        // viewModel.organizationDetails().
        setupViewModel()
        setupUserInfoFields()
        observeViewModel()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        // Reuses a generic one-item menu and relabels its item as done.
        menu?.findItem(R.id.option_1)?.setTitle(R.string.done)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.option_1 -> {
                submitContact()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * Open student error list activity
     */
    override fun openStudentErrorList() {
        val intent = Intent(this, StudentErrorListInfoActivity::class.java)
        intent.putParcelableArrayListExtra("extra_param_error_list", studentErrorModel?.errorList)
        intent.putExtra("extra_param_header", studentErrorModel?.header)
        intent.putExtra("extra_param_footer", studentErrorModel?.footer)
        intent.putExtra("extra_param_batch_code", batchCode)
        // Passes the stored error model's list, header and footer along with the batch code, using
        // request code 3250.
        startActivityForResult(intent, 3250)
    }

    override fun showContactErrors(errorList: java.util.ArrayList<ContactErrorModel>) {
        // Passes the errors chosen in the bottom sheet on to the view model.
        viewModel.setContactErrors(errorList)
    }


    /**
     * Setup view model and other dependencies
     */
    fun setupViewModel() {
        activityComponent.inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory).get(ContactsViewModel::class.java)
        // When organization details or their countryISO are missing, the fallback string is used
        // instead.
        viewModel.setCountryIso(viewModel.organizationDetails()?.countryISO ?: "")
        viewModel.setBatch(batchCode)
    }

    /**
     * Setup toolbar
     */
    fun setupToolbar() {
        // The id comes from a different R class. The !! throws if the inflated layout has no such
        // view.
        val toolbar = findViewById<Toolbar>(co.valmera.cryst.R.id.toolbar)!!
        toolbar.setNavigationIcon(R.drawable.ic_close_cross)
        setSupportActionBar(toolbar)
        supportActionBar?.also {
            when (addType) {
                5 -> it.setTitle(R.string.add_parent)
                else -> it.setTitle(R.string.add_student)
            }
            it.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Change UI according to contact info type  email/mobile/both
     */
    fun setupUserInfoFields() {
        // Falls back to mobile-only when the organization details or saveUserInfoType are null.
        saveInfoType = viewModel.organizationDetails()?.saveUserInfoType ?: AppConstants.ContactChannel.MOBILE.value
        mobileValidator = viewModel.organizationDetails()?.mobileRegex?.let { Regex(it) }
        ViewUtils.setIsInternational(viewModel.organizationDetails()?.isInternational)
        // The title depends on addType, which onCreate sets before calling this.
        setupToolbar()
        when (saveInfoType) {
            AppConstants.ContactChannel.BOTH.value -> {
                emailRequired = true
                mobileRequired = true
                getBinding().llEnterDetails.llMobile.visibility = View.VISIBLE
                getBinding().llEnterDetails.llEmail.visibility = View.VISIBLE
            }
            AppConstants.ContactChannel.EMAIL.value -> {
                emailRequired = true
                mobileRequired = false
                getBinding().llEnterDetails.llEmail.visibility = View.VISIBLE
                getBinding().llEnterDetails.llMobile.visibility = View.GONE
            }
            else -> {
                emailRequired = false
                mobileRequired = true
                getBinding().llEnterDetails.llMobile.visibility = View.VISIBLE
                getBinding().llEnterDetails.llEmail.visibility = View.GONE
            }
        }
    }

    /**
     * Observer function to listen to all events
     * eg: api response, error messages etc
     */
    fun observeViewModel() {
        // Both observers are tied to this activity's lifecycle and pass the activity in
        // explicitly.
        viewModel.getAddStudentsLiveData().observe(this) { onAddStudentsResult(this@AddContactManuallyActivity, it) }
        viewModel.getStudentErrorLiveData().observe(this) { onStudentErrorsResult(this@AddContactManuallyActivity, it) }
    }


    /**
     * Validate contact info and call add contact api
     */
    fun submitContact() {
        hideKeyboard()
        when {
            // Emptiness checks run first, then the name length, then the formats, and only the
            // first failing rule is shown. For example, name "Al" with an empty required mobile
            // shows the mandatory-number error, not the length error.
            getBinding().llEnterDetails.etName.text.isEmpty() ->
                showError(getString(R.string.name_cannot_empty))
            mobileRequired && getBinding().llEnterDetails.etMobile.text.isEmpty() ->
                showError(getString(R.string.mandatory_number))
            emailRequired && getBinding().llEnterDetails.etEmail.text.isEmpty() ->
                showError(R.string.mandatory_email)
            // The length is taken as typed, without trimming, so "Al " counts as 3 characters and
            // passes.
            getBinding().llEnterDetails.etName.text.length < 3 ->
                showError(R.string.name_should_be_at_least_3_char)
            mobileRequired && !ViewUtils.isValidMobile(getBinding().llEnterDetails.etMobile.text.toString(),
                    mobileValidator) -> showError(getString(R.string.enter_valid_mobile_numer))
            emailRequired && !ViewUtils.isValidEmail(getBinding().llEnterDetails.etEmail.text.toString()) ->
                showError(getString(R.string.enter_valid_email_id))
            else -> {
                val contactModel = ContactModel().apply {
                    name = getBinding().llEnterDetails.etName.text.toString()
                    // Mobile and email are read even when their rows are hidden, so a hidden field
                    // adds whatever text it holds.
                    mobile = getBinding().llEnterDetails.etMobile.text.toString()
                    email = getBinding().llEnterDetails.etEmail.text.toString()
                }
                contactsToAdd = arrayListOf()
                contactsToAdd?.add(contactModel)
                // addType 4 sends the list to addContacts. Any other type updates the student
                // named by param_student_id, and when that id is missing or 0 nothing is sent.
                if (addType == 4)
                    contactsToAdd?.let { viewModel.addContacts(it) }
                else if(intent.getIntExtra("param_student_id",0) != 0)
                    viewModel.updateStudentContact(contactModel, intent.getIntExtra("param_student_id",0))
            }
        }
    }

    /**
     * Open help and support when a deeplink is configured
     */
    override fun onHelpAndSupportClicked() {
        viewModel.organizationDetails()?.helpAndSupport?.apply {
            // Proceeds only when the organization's help config has a deeplink. It then navigates
            // with the user's emailDeeplink and the view model's help type.
            if (deeplink != null)
                DeeplinkNavigator.openHelpAndSupport(this@AddContactManuallyActivity, viewModel.userInfo().emailDeeplink, viewModel.getHelpType().type)
        }
    }

    /**
     * Handle add student api response
     * add student if success finish activity
     */
    private fun onAddStudentsResult(activity: AddContactManuallyActivity, resource: Resource<Any>) {
        when (resource.status) {
            ResourceStatus.SUCCESS -> {
                activity.hideProgress()
                // The returned list is built from contactsToAdd through getStudentList.
                activity.setResult(Activity.RESULT_OK, Intent().apply {
                    putParcelableArrayListExtra("param_added_students", getStudentList())
                })
                activity.finish()
            }
            // On ERROR only the progress indicator is cleared. No message is shown here.
            ResourceStatus.ERROR -> activity.hideProgress()
            ResourceStatus.LOADING -> activity.showProgress()
            else -> {
            }
        }
    }

    /**
     * Handle add student api response
     * show student errors in bottom sheet fragments
     */
    private fun onStudentErrorsResult(activity: AddContactManuallyActivity, resource: Resource<Any>) {
        when (resource.status) {
            ResourceStatus.SUCCESS -> {
                activity.hideProgress()
                (resource.data as StudentErrorModel?)?.let {
                    studentErrorModel = it
                    val errorFrag = AddStudentBottomSheetFragment.newInstance(it, batchCode)
                    // Registers this activity so the sheet can call openStudentErrorList and
                    // showContactErrors.
                    errorFrag.setContactErrorListener(this)
                    errorFrag.show(activity.supportFragmentManager, AddStudentBottomSheetFragment::class.java.name)
                }
            }
            else -> {
            }
        }
    }


    /**
     * @return student list from contact list
     */
    fun getStudentList(): ArrayList<StudentBaseModel> {
        // Wraps each pending contact in a StudentBaseModel. Returns an empty list when nothing has
        // been submitted.
        val list = ArrayList<StudentBaseModel>()
        contactsToAdd?.forEach {
            list.add(StudentBaseModel(it))
        }
        return list
    }

    /**
     * Throws if called before onCreate inflates the layout.
     */
    fun getBinding(): ActivityAddContactBinding = binding!!
}
