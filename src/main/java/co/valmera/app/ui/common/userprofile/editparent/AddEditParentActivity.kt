/*
 * Form screen that adds a parent to a student or edits an existing parent, backed by an
 * MvpPresenter that is attached in onCreate and detached in onDestroy. onCreate reads the student,
 * parent and contact extras and picks add or edit mode from whether a number or email was passed.
 * It also uses the organisation details for the mobile regex, the country prefix and which contact
 * fields to show. Save validates the fields in a fixed order and calls addParent or updateParent,
 * and the presenter reports success through onParentSaved. In add mode a contact picker can
 * prefill the name and number.
 */
package co.valmera.app.ui.common.userprofile.editparent

import analytics.Analytics
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.studentDetails.addparent.AddParentFromContactsActivity
import co.valmera.app.utils.AppConstants
import databinding.AddEditParentBinding
import java.util.HashMap
import javax.inject.Inject
import parent.AddEditParentView
import parent.MvpPresenter
import utils.ViewUtils

class AddEditParentActivity : BaseActivity(), AddEditParentView {

    /**
     * Built from the organisation's mobileRegex when there is one; otherwise it stays null and is
     * passed as null to ViewUtils.isValidMobile.
     */
    private var mobilePattern: Regex? = null
    /**
     * Which contact channels the organisation collects; it falls back to MOBILE when the
     * organisation details or the field are missing, and it sets mobileRequired and emailRequired.
     */
    private var saveUserInfoType: Int = AppConstants.ContactChannel.MOBILE.value
    private var mobileRequired = false
    private var emailRequired = false
    private var countryCode: String = ""
    /**
     * True when the screen opened with a number or email, and then save calls updateParent instead
     * of addParent.
     */
    private var editMode = false

    @Inject
    lateinit var presenter: MvpPresenter<AddEditParentView>

    lateinit var binding: AddEditParentBinding

    /**
     * Both ids default to -1 when their extras are absent, and -1 is also what reaches the
     * presenter if either is null.
     */
    private var studentId: Int? = (-1)
    private var parentId: Int? = (-1)
    private var userName: String? = ""
    private var userNumber: String? = ""
    private var userEmail: String? = ""
    /**
     * Tri-state sign-up flag; ViewUtils decides from it whether the email and mobile fields stay
     * editable.
     */
    private var signedUpType: Int = AppConstants.TriState.NO.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AddEditParentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // This must come before the getOrganizationDetails calls below, because presenter is
        // lateinit and is injected and attached here.
        injectDependencies()
        studentId = intent.getIntExtra("EXTRA_STUDENT_ID", -1)
        parentId = intent.getIntExtra("EXTRA_PARENT_ID", -1)
        userName = intent.getStringExtra("EXTRA_USER_NAME")
        userNumber = intent.getStringExtra("EXTRA_USER_NUMBER")
        userEmail = intent.getStringExtra("EXTRA_USER_EMAIL")
        signedUpType = intent.getIntExtra(
            "SIGNED_UP_KEY",
            AppConstants.TriState.NO.value
        )
        presenter.getOrganizationDetails()?.mobileRegex?.let { regString ->
            mobilePattern = Regex(regString)
        }
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A null name or email extra leaves the field untouched, while an empty string still sets
        // it.
        userName?.apply {
            binding.nameInput.setText(this)
        }
        userEmail?.apply {
            binding.emailInput.setText(this)
            binding.emailInput.isEnabled = ViewUtils.isEditable(signedUpType)
            if (!ViewUtils.isEditable(signedUpType)) binding.emailInput.setBackgroundResource(R.drawable.shape_rectangle_disabled)
        }
        // Add mode applies only when both number and email are missing or empty; then both fields
        // get the editable outline and the contact picker is shown.
        if (!ViewUtils.isNotEmpty(userNumber) && !ViewUtils.isNotEmpty(userEmail)) {
            editMode = false
            supportActionBar?.setTitle(getString(R.string.add_parent))
            binding.mobileInput.setBackgroundResource(R.drawable.shape_rectangle_gray_outline_r2)
            binding.emailInput.setBackgroundResource(R.drawable.shape_rectangle_gray_outline_r2)
            binding.contactsButton.visibility = View.VISIBLE
            binding.contactsLabel.visibility = View.VISIBLE
        } else {
            editMode = true
            supportActionBar?.setTitle(getString(R.string.edit_parent))
        }

        if (ViewUtils.isNotEmpty(userNumber)) {
            // Keeps only digits, then strips the organisation's countryISO prefix from numbers longer
            // than ten digits. With countryISO
            // "91", "+91 98765 43210" becomes "919876543210" and then "9876543210". An empty
            // countryCode matches every number, but substring(0) leaves it unchanged.
            userNumber = userNumber?.replace(Regex("[^0-9]"), "")?.trim()
            presenter.getOrganizationDetails()?.countryISO?.apply {
                countryCode = this
            }
            userNumber?.apply {
                // The length > 10 check keeps a ten-digit local number that happens to begin with
                // the country digits, such as "9198765432", intact.
                if (length > 10 && startsWith(countryCode)) {
                    userNumber = userNumber?.substring(countryCode.length)
                }
            }
            binding.mobileInput.setText(userNumber)
            // The enabled state comes from isEditable, while the disabled background comes from
            // isLockedForSignUp.
            binding.mobileInput.isEnabled = ViewUtils.isEditable(signedUpType)
            if (ViewUtils.isLockedForSignUp(signedUpType)) binding.mobileInput.setBackgroundResource(
                R.drawable.shape_rectangle_disabled
            )
        }

        // For example, BOTH sets both flags and shows both layouts, while EMAIL hides the mobile
        // layout and skips every mobile check in saveParent.
        saveUserInfoType =
            presenter.getOrganizationDetails()?.saveUserInfoType
                ?: AppConstants.ContactChannel.MOBILE.value
        mobileRequired =
            (saveUserInfoType == AppConstants.ContactChannel.MOBILE.value ||
                    saveUserInfoType == AppConstants.ContactChannel.BOTH.value)
        emailRequired =
            (saveUserInfoType == AppConstants.ContactChannel.EMAIL.value ||
                    saveUserInfoType == AppConstants.ContactChannel.BOTH.value)
        binding.mobileLayout.visibility = ViewUtils.toVisibility(mobileRequired)
        binding.emailLayout.visibility = ViewUtils.toVisibility(emailRequired)
        binding.contactsButton.setOnClickListener { openContactPicker(it) }
        binding.saveButton.setOnClickListener { saveParent(it) }
        binding.cancelButton.setOnClickListener { onCancelClick(it) }
    }

    private fun openContactPicker(view: View) {
        val intent = AddParentFromContactsActivity.newIntent(this, true)
        // Request code 101 is matched in onActivityResult to read the picked contact.
        startActivityForResult(intent, 101)
    }

    private fun saveParent(view: View) {
        hideKeyboard()
        // Checks run in order and only the first failing one shows a message: empty name, empty
        // required mobile, empty required email, a name under three characters, then the mobile
        // and email formats. A two-letter name with an empty required mobile therefore reports the
        // missing mobile first.
        when {
            binding.nameInput.text.isNullOrEmpty() -> {
                showMessage(getString(R.string.name_cant_be_empty))
            }
            TextUtils.isEmpty(binding.mobileInput.text) && mobileRequired -> {
                showMessage(getString(R.string.mobile_no_cant_be_empty))
            }
            TextUtils.isEmpty(binding.emailInput.text) && emailRequired -> {
                showMessage(getString(R.string.email_id_cant_be_empty))
            }
            binding.nameInput.text.length < 3 -> {
                showMessage(getString(R.string.name_should_be_at_least_3_char))
            }
            (saveUserInfoType == AppConstants.ContactChannel.MOBILE.value || saveUserInfoType == AppConstants.ContactChannel.BOTH.value) && !ViewUtils.isValidMobile(
                binding.mobileInput.text.toString(), mobilePattern
            ) -> {
                showMessage(getString(R.string.invalid_mobile_info))
            }
            (saveUserInfoType == AppConstants.ContactChannel.EMAIL.value || saveUserInfoType == AppConstants.ContactChannel.BOTH.value) && !ViewUtils.isValidEmail(
                binding.emailInput.text.toString()
            ) -> {
                showMessage(getString(R.string.invalid_error_info))
            }
            else -> {
                // Edit mode sends parentId with the PARENT role and add mode sends studentId. The
                // mobile goes as typed, without re-adding any prefix stripped in onCreate.
                if (editMode) {
                    Analytics.trackEvent("Profile_Parent Edit Save", HashMap(), this)
                    presenter.updateParent(
                        binding.nameInput.text.toString(),
                        binding.mobileInput.text.toString(),
                        binding.emailInput.text.toString(),
                        parentId ?: -1,
                        AppConstants.UserRole.PARENT.value
                    )
                } else {
                    Analytics.trackEvent("Profile_Parent Add Save", HashMap(), this)
                    presenter.addParent(
                        binding.nameInput.text.toString(),
                        binding.mobileInput.text.toString(),
                        binding.emailInput.text.toString(),
                        studentId ?: (-1),
                    )
                }
            }
        }
    }

    private fun onCancelClick(view: View) {
        onBackPressed()
    }

    /**
     * Only the name and mobile are filled in; the email field keeps its content.
     */
    private fun fillContactDetails(name: String, mobile: String) {
        binding.nameInput.setText(name)
        binding.mobileInput.setText(mobile)
    }

    private fun injectDependencies() {
        // activityComponent comes from BaseActivity, and onAttach gives the presenter this view so
        // it can call back through AddEditParentView.
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    /**
     * Returns an empty string when the organisation details or their countryISO are missing.
     */
    override fun getCountryIso(): String {
        return presenter.getOrganizationDetails()?.countryISO ?: ""
    }

    /**
     * This is the only place RESULT_OK is set; leaving by cancel or back keeps the default
     * cancelled result.
     */
    override fun onParentSaved() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // Both extras must be present, and a number that cleans down to an empty string is
                // still filled in.
                if (data.hasExtra("name") && data.hasExtra("number")) {
                    val name = data.getStringExtra("name")
                    var number = data.getStringExtra("number")?.replace(
                        Regex("[^0-9]"),
                        ""
                    )?.trim()
                    // drop a leading "91" country code from 12-digit numbers
                    if (number != null && number.length > 10 && number.startsWith("91") && number.length == 12) {
                        // For example, "+91 98765 43210" cleans to "919876543210" and becomes
                        // "9876543210"; here the prefix is fixed at "91" rather than taken from
                        // countryISO as in onCreate.
                        number = number.substring(2)
                    }
                    if (name != null && number != null) fillContactDetails(name, number)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow acts like back, so it also leaves without setting a result.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
