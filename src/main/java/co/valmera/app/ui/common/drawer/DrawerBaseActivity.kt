/*
 * Builds and keeps current a side navigation drawer for the activities that extend this abstract
 * base; each subclass supplies a MainViewModel and hands over the binding, drawer layout and
 * toolbar. setupDrawer is the entry point. It works out the signed-in role, wires the toggle,
 * header, option list and click handlers, and registers LiveData observers. It then loads user and
 * organisation details from JSON passed in the intent, or asks the view model to fetch them. The
 * role-specific login details cached in fields drive the header, and each onResume re-reads them
 * through refreshAll. Observer callbacks push organisation data to local storage, WebEngage, Flyy
 * keys and an optional survey deeplink, while updateRevolveState sets static watermark flags that
 * other screens read.
 */
package co.valmera.app.ui.common.drawer

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.base.ActiveSurveyData
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.drawer.DrawerOptionsModel
import co.valmera.app.data.model.login_signup_otp.GuestLoginDetails
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails
import co.valmera.app.data.model.login_signup_otp.StudentLoginDetails
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.offline.manager.OfflineManager
import co.valmera.app.ui.common.offline.player.ExoPlayerActivity
import co.valmera.app.ui.parent.linkstudent.SearchStudentActivity
import co.valmera.app.ui.tutor.feemanagement.PaymentsActivity
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DateFormatUtils
import co.valmera.app.utils.ImageUtils
import co.valmera.app.utils.RevolveTextView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.webengage.sdk.android.UserProfile
import com.webengage.sdk.android.WebEngage
import config.AppConfig
import extensions.hasText
import extensions.isNonZero
import extensions.isFlagOn
import extensions.toVisibility
import databinding.DrawerBaseBinding
import helpers.ActivityUtils
import helpers.DateFormats
import helpers.DeeplinkNavigator
import analytics.Analytics
import sidepanel.DrawerOptionsAdapter
import sidepanel.FlyyUtils
import resource.ApiError
import viewmodels.MainViewModel
import java.util.Date

/**
 * Subclasses must call setDrawerBinding before setupDrawer and before the first onResume, because
 * both paths read the lateinit binding and would throw UninitializedPropertyAccessException
 * otherwise.
 */
abstract class DrawerBaseActivity : BaseActivity() {

    /**
     * Holds every drawer view touched here; setupDrawer also takes its root as rootView.
     */
    private lateinit var binding: DrawerBaseBinding
    private var drawerLayout: DrawerLayout? = null
    private var toolbar: Toolbar? = null
    private var rootView: View? = null
    private var optionsAdapter: DrawerOptionsAdapter? = null
    private var offlineManager: OfflineManager? = null

    /**
     * Stays null until resolveUserType matches one of the four roles, and keeps its last value
     * when a later lookup matches none.
     */
    private var userType: AppConstants.UserRole? = null
    /**
     * Only the details for the current role are refreshed by resolveUserType; the others keep
     * whatever was loaded before.
     */
    private var guestLoginDetails: GuestLoginDetails? = null
    private var tutorLoginDetails: TutorLoginDetails? = null
    private var studentLoginDetails: StudentLoginDetails? = null
    private var parentLoginDetails: ParentLoginDetails? = null

    abstract fun getViewModel(): MainViewModel

    fun setDrawerBinding(binding: DrawerBaseBinding) {
        this.binding = binding
    }

    fun setDrawerLayout(drawerLayout: DrawerLayout?) {
        this.drawerLayout = drawerLayout
    }

    fun setRootView(rootView: View?) {
        this.rootView = rootView
    }

    fun setToolbar(toolbar: Toolbar?) {
        this.toolbar = toolbar
    }

    /**
     * A null drawerLayout keeps any layout set earlier through setDrawerLayout, while toolbar is
     * always replaced. Each call registers the observers again, so calling this more than once on
     * one activity gives duplicate callbacks.
     */
    open fun setupDrawer(drawerLayout: DrawerLayout?, toolbar: Toolbar?) {
        if (drawerLayout != null) setDrawerLayout(drawerLayout)
        setToolbar(toolbar)
        rootView = binding.root

        // The role must be resolved first because the header and options steps read userType and
        // the cached login details.
        resolveUserType()
        setupDrawerToggle()
        setupHeaderUi()
        setupOptionsList()
        setupClickListeners()
        observeViewModel()

        // Both JSON extras must carry text before the local path is tried; if either is missing,
        // the details are fetched instead.
        if (
            intent.getStringExtra("PARAM_IS_USER_DETAILS_RESPONSE").hasText() &&
            intent.getStringExtra("PARAM_IS_ORG_DETAILS_RESPONSE").hasText()
        ) {
            try {
                val userDetailRespString = intent.getStringExtra("PARAM_IS_USER_DETAILS_RESPONSE")
                val orgDetailString = intent.getStringExtra("PARAM_IS_ORG_DETAILS_RESPONSE")
                val orgDetailsResponse =
                    Gson().fromJson(orgDetailString, OrgDetailsResponse::class.java)
                // fetchUserDetails returning null, or any parse exception below, falls back to
                // fetchUserAndOrgDetails, so a malformed extra costs a network load rather than a
                // crash.
                val userDetails = getViewModel().fetchUserDetails(JsonParser.parseString(userDetailRespString).asJsonObject)
                if (userDetails != null) {
                    getViewModel().setLocalUserDetails(userDetails, orgDetailsResponse)
                    // Runs after setLocalUserDetails so that updateFlyyKeys reads the organisation
                    // details just stored.
                    updateFlyyKeys()
                } else {
                    getViewModel().fetchUserAndOrgDetails()
                }
            } catch (e: Exception) {
                getViewModel().fetchUserAndOrgDetails()
                e.printStackTrace()
            }
        } else {
            getViewModel().fetchUserAndOrgDetails()
        }

        // The online player subscription is only made for a tutor who is logged in; other roles
        // skip it.
        if (getViewModel().isTutor() && getViewModel().isLoggedIn()) {
            getViewModel().subscribeToOnlinePlayer()
        }
        offlineManager = (application as ValmeraApplication).getOfflineManager()
    }

    /**
     * When drawerLayout is null, the toggle is built but never added as a listener, so the icon is
     * synced once and then never reacts to drawer movement.
     */
    fun setupDrawerToggle() {
        val toggle = object : ActionBarDrawerToggle(
            this, drawerLayout, toolbar,
            R.string.drawer_open,
            R.string.drawer_close
        ) {
            // Opening and closing both invalidate the options menu and re-sync the toggle so the
            // menu and the navigation icon match the drawer state.
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                invalidateOptionsMenu()
                syncState()
            }

            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                invalidateOptionsMenu()
                syncState()
            }
        }
        drawerLayout?.addDrawerListener(toggle)
        toggle.syncState()
        // Turns off nested scrolling on the options list so it does not take part in nested
        // scrolling with the views around it.
        ViewCompat.setNestedScrollingEnabled(binding.rvOptions, false)
    }

    override fun onResume() {
        super.onResume()
        // Re-reads role, header, options and watermark state each time the screen returns, so
        // changes made in other screens show up here.
        refreshAll()
    }

    /**
     * Also triggered from the refresh-request observer. The order matters: resolveUserType fills
     * the fields that setupHeaderUi then reads.
     */
    fun refreshAll() {
        resolveUserType()
        setupHeaderUi()
        setupOptionsList()
        updateRevolveState()
    }

    /**
     * Maps the stored numeric role to the enum by comparing with each role's value; an unknown
     * value, for example -1, matches no branch and leaves the fields as they were.
     */
    fun resolveUserType() {
        val role = getViewModel().getUserType()
        when {
            role == AppConstants.UserRole.TUTOR.value -> {
                userType = AppConstants.UserRole.TUTOR
                tutorLoginDetails = getViewModel().getTutorLoginInfo()
            }
            role == AppConstants.UserRole.STUDENT.value -> {
                userType = AppConstants.UserRole.STUDENT
                studentLoginDetails = getViewModel().getStudentLoginInfo()
            }
            role == AppConstants.UserRole.PARENT.value -> {
                userType = AppConstants.UserRole.PARENT
                parentLoginDetails = getViewModel().getParentLoginInfo()
            }
            role == AppConstants.UserRole.GUEST.value -> {
                userType = AppConstants.UserRole.GUEST
                guestLoginDetails = getViewModel().getGuestLoginInfo()
            }
        }
    }

    /**
     * Guests, or a null userType, give no user here, so the picture is not touched.
     */
    fun updateProfileImage() {
        val user: UserBaseModel? = when (userType) {
            AppConstants.UserRole.TUTOR -> tutorLoginDetails?.user
            AppConstants.UserRole.STUDENT -> studentLoginDetails?.user
            AppConstants.UserRole.PARENT -> parentLoginDetails?.user
            else -> null
        }
        if (user != null) {
            if (getViewModel().getProfileImageUrl().hasText()) {
                ImageUtils.loadImage(binding.ivProfilePic, getViewModel().getProfileImageUrl(), user.name)
            } else {
                ImageUtils.loadImage(binding.ivProfilePic, "", user.name)
            }
        }
    }

    /**
     * The app-link row visibility comes from the organisation's isShareOnFacebookVisible flag
     * through isFlagOn and toVisibility; for a guest it is then forced to GONE and the rate row is
     * shown.
     */
    fun setupHeaderUi() {
        val org = getViewModel().getOrgDetailsFromLocal()

        binding.llAppLinkContainer.visibility =
            org?.let { it.isShareOnFacebookVisible.isFlagOn() }.toVisibility()

        if (userType == AppConstants.UserRole.GUEST) {
            binding.llAppRateContainer.visibility = View.VISIBLE
            binding.llAppLinkContainer.visibility = View.GONE
        }

        if (userType == AppConstants.UserRole.TUTOR) {
            val user = tutorLoginDetails?.user

            if (user != null) {
                binding.tvName.text = user.name
                ImageUtils.loadImage(binding.ivProfilePic, user.imageUrl, user.name)
            }

            binding.spinnerChildren.visibility = View.GONE

            if (user?.bio.isNullOrEmpty()) {
                binding.tvBio.visibility = View.GONE
            } else {
                binding.tvBio.visibility = View.VISIBLE
                binding.tvBio.text = user?.bio
            }

            // Only a set sub-admin flag restyles the badge; nothing here resets it when the flag
            // is off.
            if (user?.isSubAdmin.isFlagOn()) {
                binding.tvSubadmin.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_rounded_purple))
                binding.tvSubadmin.text = getString(R.string.sub_admin)
            }

            // Non-faculty tutors get either the premium or the locked section. A null premiumType,
            // or null tutor details, does not equal "faculty", so it takes this branch; a null
            // premiumStatus is not 1, so the locked section shows.
            if (!tutorLoginDetails?.premiumType.equals("faculty")) {
                if (tutorLoginDetails?.premiumStatus == 1) {
                    binding.llPremiumAccountSection.visibility = View.VISIBLE
                    // The expiry value is turned to a Long and formatted in the display format; a
                    // null expiry leaves the text null.
                    binding.tvPremiumExpiry.text = tutorLoginDetails?.premiumExpiry?.let {
                        DateFormatUtils.formatDate(it.toLong(), DateFormats.DISPLAY_DATE)
                    }
                    binding.llLockedAccountSection.visibility = View.GONE
                } else {
                    binding.llPremiumAccountSection.visibility = View.GONE
                    binding.llLockedAccountSection.visibility = View.VISIBLE
                }
            } else {
                binding.llLockedAccountSection.visibility = View.GONE
                binding.llPremiumAccountSection.visibility = View.GONE
            }

        } else if (userType == AppConstants.UserRole.STUDENT) {
            // Name, picture and bio are each set only when the student user exists; the bio row is
            // hidden for a null or empty bio.
            val user = studentLoginDetails?.user
            if (user != null) {
                binding.tvName.text = user.name
            }

            if (user != null) {
                ImageUtils.loadImage(binding.ivProfilePic, user.imageUrl, user.name)
            }
            binding.spinnerChildren.visibility = View.GONE
            if (user != null) {
                if (user.bio.isNullOrEmpty()) {
                    binding.tvBio.visibility = View.GONE
                } else {
                    binding.tvBio.visibility = View.VISIBLE
                    binding.tvBio.text = user.bio
                }
            }
            binding.llPremiumAccountSection.visibility = View.GONE
            binding.llLockedAccountSection.visibility = View.GONE

        } else if (userType == AppConstants.UserRole.PARENT) {
            val user = parentLoginDetails?.user

            if (user != null) {
                binding.tvName.text = user.name
            }

            if (user != null) {
                ImageUtils.loadImage(binding.ivProfilePic, user.imageUrl, user.name)
            }

            // Parents are the only role that sees the child selector, and the premium sections
            // never apply to them.
            binding.spinnerChildren.visibility = View.VISIBLE

            binding.llPremiumAccountSection.visibility = View.GONE
            binding.llLockedAccountSection.visibility = View.GONE

            // Looks up the selected child among the linked children; a null list is treated as
            // empty, so no child picture or caption is set.
            val children = getViewModel().getParentLoginInfo().children
            val selectedChild = findSelectedChildOrNull(children ?: arrayListOf())
            if (selectedChild != null) {
                ImageUtils.loadImage(binding.ivChildPic, selectedChild.imageUrl, selectedChild.name)
                // tvBio is reused as a caption naming the child being viewed, rather than showing
                // the parent's own bio.
                binding.tvBio.text = getString(R.string.currently_viewing_student, selectedChild.name)
            }
        } else if (userType == AppConstants.UserRole.GUEST) {
            val user = guestLoginDetails?.user

            if (user != null) {
                binding.tvName.text = user.name
                ImageUtils.loadImage(binding.ivProfilePic, user.imageUrl, user.name)
            }
            binding.spinnerChildren.visibility = View.GONE
            binding.llGuestLoginContainer.visibility = View.VISIBLE
            // The listener is attached again on every refresh; setOnClickListener replaces the
            // earlier one, so each tap still fires once.
            binding.btnGuestLogin.setOnClickListener {
                try {
                    // A tracking failure is only logged, so the sign-up navigation below still
                    // runs.
                    Analytics.trackEvent("guest_signup_click", hashMapOf(), this)
                } catch (e: Exception) {
                    ActivityUtils.logException(e)
                }
                drawerLayout?.closeDrawers()
                // Navigation goes through a deeplink model with the login-registration screen and
                // "level_0" as its first parameter, sent under the guest role value.
                val model = DeeplinkModel().apply {
                    screen = "UTIL_LOGIN_REGISTRATION"
                    paramOne = "level_0"
                }
                DeeplinkNavigator.onDeeplinkClick(this, model, AppConstants.UserRole.GUEST.value)
            }

            if (user?.bio.isNullOrEmpty()) {
                binding.tvBio.visibility = View.GONE
            } else {
                binding.tvBio.visibility = View.VISIBLE
                binding.tvBio.text = user?.bio
            }
            binding.llPremiumAccountSection.visibility = View.GONE
            binding.llLockedAccountSection.visibility = View.GONE
        }
    }

    /**
     * Builds a new adapter on every call, including from onResume, so the options always reflect
     * the organisation details stored locally at that moment.
     */
    fun setupOptionsList() {
        binding.rvOptions.setHasFixedSize(true)
        binding.rvOptions.layoutManager = LinearLayoutManager(this)

        optionsAdapter = DrawerOptionsAdapter(this, getViewModel().getOrgDetailsFromLocal())
        optionsAdapter?.setOptionClickListener(object : DrawerOptionsAdapter.OptionClickListener {
            override fun onOptionClick(option: DrawerOptionsModel?) {
                // Options without a deeplinkModel are neither tracked nor navigated; the drawer
                // still closes for every click.
                option?.deeplinkModel?.let {
                    sendTrackingEvent(
                        "sidepanel_particular_tab_click",
                        option.displayName
                    )
                    DeeplinkNavigator.onDeeplinkClick(this@DrawerBaseActivity, it, getViewModel().getUserType())
                }
                drawerLayout?.closeDrawers()
            }
        })
        binding.rvOptions.adapter = optionsAdapter
    }

    fun setupClickListeners() {
        binding.llAppLinkContainer.setOnClickListener { openAppStore() }
        binding.llAppRateContainer.setOnClickListener { openAppStore() }
        binding.spinnerChildren.setOnClickListener { showChildrenDialog() }
        binding.llClose.setOnClickListener { closeDrawer() }
    }

    fun closeDrawer() {
        drawerLayout?.closeDrawers()
    }

    fun openSearchStudent() {
        val intent = Intent(this, SearchStudentActivity::class.java)
        // The extra sets param_can_go_back to true for the search screen.
        intent.putExtra("param_can_go_back", true)
        startActivity(intent)
    }

    /**
     * Parents reach payments only once a student is linked and otherwise see a message; tutors go
     * straight there; students and guests get no response.
     */
    fun openPaymentsScreen() {
        if (getViewModel().isParent()) {
            if (getViewModel().isStudentLinked()) {
                startActivity(Intent(this, PaymentsActivity::class.java))
            } else {
                showMessage(getString(R.string.please_link_student_first))
            }
        } else if (getViewModel().isTutor()) {
            startActivity(Intent(this, PaymentsActivity::class.java))
        }
    }

    fun openSmsRecharge() {
        // Only tutors can open SMS recharge; for any other role the call does nothing.
        if (getViewModel().isTutor()) {
            startActivity(Intent(this, SmsRechargeActivity::class.java))
        }
    }

    fun openAppStore() {
        val org = getViewModel().getOrgDetails()
        val link = org?.appUrl
        // An organisation with no appUrl, or no organisation, falls back to the store listing
        // built from this app's package name.
        if (link.isNullOrEmpty()) {
            ActivityUtils.openUrl(this, "https://play.google.com/store/apps/details?id=" + applicationContext.packageName)
        } else {
            ActivityUtils.openUrl(this, link)
        }
    }

    fun showChildrenDialog() {
        // Returns quietly when the parent has no children list, so no dialog is shown.
        val allChildren = getViewModel().getParentLoginInfo().children ?: return

        // Every child is marked signedUp = 1 before the list goes into the dialog arguments.
        allChildren.forEach { it.signedUp = 1 }

        val spinnerDialog = DrawerChildrenFragment()
        val bundle = Bundle().apply {
            putParcelableArrayList("param_list", allChildren)
        }
        spinnerDialog.arguments = bundle

        spinnerDialog.setListeners(
            {
                // Choosing a different child stores the new selection and restarts through the
                // login landing intent so the app reloads for that child; choosing the child
                // already selected just closes the dialog.
                if (getViewModel().getSelectedChild() != it.studentId) {
                    getViewModel().updateSelectedChild(it.studentId)
                    startActivity(LoginLandingActivity.createLoginIntent(this))

                } else {
                    spinnerDialog.dismiss()
                }
            },
            {
                // The second listener closes the dialog and opens the search screen to link
                // another student.
                spinnerDialog.dismiss()
                openSearchStudent()
            }
        )
        spinnerDialog.show(supportFragmentManager, DrawerChildrenFragment.TAG)
    }

    fun findSelectedChildOrNull(listData: ArrayList<StudentBaseModel>): StudentBaseModel? {
        // A selected-child value of -1 means none is chosen, so no search is made; otherwise the
        // first child with a matching studentId is returned, or null when none matches.
        if (getViewModel().getSelectedChild() == -1) return null
        return listData.find { it.studentId == getViewModel().getSelectedChild() }
    }

    fun updateRevolveState() {
        val showStatus = getViewModel().getRevolveShowStatus()
        // A status of 1 turns the watermark on; any other value turns it off in both the text view
        // and the player.
        if (showStatus == 1) {
            val currentUser = getViewModel().currentUser
            // Watermark: name cut to nine characters when longer than ten, then mobile or email
            val shortName = if (currentUser.name.length > 10) currentUser.name.substring(
                0,
                9
            ) else currentUser.name
            (shortName + (if (getViewModel().currentUser.mobile.isNotEmpty()) ":${getViewModel().currentUser.mobile}" else ":${getViewModel().currentUser.email}")).also {
                // With a 12-character name and a non-empty mobile, the text becomes the first nine
                // characters, a colon and the mobile; with an empty mobile the email follows the
                // colon instead.
                RevolveTextView.watermarkText = it
            }
            // These flags live on companion state shared by the whole process, so the latest call
            // from any drawer activity wins.
            RevolveTextView.showStatus = true
            ExoPlayerActivity.watermarkShowStatus = true

        } else {
            RevolveTextView.showStatus = false
            ExoPlayerActivity.watermarkShowStatus = false
        }
    }

    /**
     * Flyy keys and user id are set only when both the local organisation details and their
     * flyyOrgKeys exist; otherwise nothing changes.
     */
    fun updateFlyyKeys() {
        val organizationDetails: OrganizationDetails? =
            getViewModel().getOrgDetailsFromLocal()
        if (organizationDetails != null) {
            if (organizationDetails.flyyOrgKeys != null) {
                FlyyUtils.setKeys(organizationDetails.flyyOrgKeys!!)
                FlyyUtils.setUserId(getViewModel().currentUser)
            }
        }
    }

    private fun observeViewModel() {
        // Registered with this activity as lifecycle owner, so callbacks stop when it is
        // destroyed. The loading indicator follows the fetch, and a successful load starts offline
        // sync observation for students only.
        getViewModel().observeUserAndOrgDetailsEvent().observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    if (getViewModel().isStudent()) {
                        System.out.println("Offline Sync: Drawer Base Activity")
                        getViewModel().observeOfflineSyncChanges(offlineManager)
                    }
                }
                ResourceStatus.ERROR -> hideLoading()
                else -> Unit
            }
        }

        // A true refresh request re-runs refreshAll; false or null is ignored.
        getViewModel().observeRefreshRequestEvent().observe(this) { requested ->
            if (requested == true) refreshAll()
        }

        // Only SUCCESS is handled; loading and error states of the organisation fetch change
        // nothing in the drawer.
        getViewModel().observeOrgDetailsEvent().observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    if (ValmeraApplication.logCat == false) {
                        getViewModel().enableTimberLogging()
                    }
                    (resource.data as OrgDetailsResponse?)?.orgDetailsData?.organizationDetails?.let {
                        // Applies the organisation's WebSocket setting before the details are
                        // stored locally.
                        getViewModel().setWebSocketEnabled(it.isWebSocketEnabled)
                    }
                    (resource.data as OrgDetailsResponse?)?.orgDetailsData?.organizationDetails?.let {
                        getViewModel().setOrgDetailsToLocal(it)
                        // The WebEngage profile is updated only for a signed-in non-guest user; -1
                        // marks the absence of a stored role.
                        if (getViewModel().getUserType() != AppConstants.UserRole.GUEST.value && getViewModel().getUserType() != -1) updateWebEngageUser()
                    }

                    if (getViewModel().isStudent()) {
                        val surveyEnabled =
                            (resource.data as OrgDetailsResponse?)?.orgDetailsData?.organizationDetails?.surveyEnabled
                        // The survey fetch runs for students only when the organisation flag is on
                        // and the activity was not opened with the OPEN_TRIAL_CLASS_REQUEST extra.
                        if (surveyEnabled.isFlagOn() && !intent.hasExtra("OPEN_TRIAL_CLASS_REQUEST")) {
                            getViewModel().fetchActiveSurveys()
                        }
                    }
                    // Runs after setOrgDetailsToLocal so the Flyy keys come from the freshly
                    // stored organisation.
                    updateFlyyKeys()
                }
                else -> Unit
            }
        }

        getViewModel().observeSurveyEvent().observe(this) { resource ->
            when (resource.status) {
                // The loading indicator is skipped while a snackbar is visible.
                ResourceStatus.LOADING -> if (!isSnackbarVisible()) showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    // A survey with a deeplink sends the user straight to it under the current
                    // role; no deeplink means nothing happens after loading ends.
                    val surveyData = resource.data as ActiveSurveyData?
                    surveyData?.deeplink?.let { deeplink ->
                        DeeplinkNavigator.onDeeplinkClick(this, deeplink, getViewModel().getUserType())
                    }
                }
                ResourceStatus.ERROR -> {
                    hideLoading()
                    // Only ApiError failures that carry an exception message are shown; any other
                    // error just hides the loader.
                    val error = resource.error as? ApiError
                    val errorMessage = error?.exception?.getErrorMessage()
                    if (errorMessage != null) showMessage(errorMessage)
                }
                else -> Unit
            }
        }
    }

    /**
     * Adds tutor_id only for tutors and tab_name only when one is given; any exception while
     * building or sending is logged and not rethrown.
     */
    fun sendTrackingEvent(event: String?, tabName: String?) {
        try {
            val hashMap = hashMapOf<String, Any>()
            if (getViewModel().isTutor()) hashMap["tutor_id"] = getViewModel().currentUser.id
            tabName?.let { hashMap["tab_name"] = it }
            Analytics.trackEvent(event, hashMap, this)
        } catch (e: Exception) {
            ActivityUtils.logException(e)
        }
    }

    /**
     * Logs the WebEngage user in under the local user id as a string, then sets the profile and
     * custom attributes for that user.
     */
    fun updateWebEngageUser() {
        val webEngageUser = WebEngage.get().user()
        val localUserDetails = getViewModel().currentUser

        val newUserProfile = UserProfile.Builder()
            .setFirstName(localUserDetails.name)
            .setEmail(localUserDetails.email)
            .setPhoneNumber(localUserDetails.mobile)
            .build()

        webEngageUser.login(localUserDetails.id.toString())
        webEngageUser.setUserProfile(newUserProfile)

        webEngageUser.setAttribute("name", localUserDetails.name)
        webEngageUser.setAttribute("email", localUserDetails.email)
        webEngageUser.setAttribute("phone", localUserDetails.mobile)
        webEngageUser.setAttribute("cp_user_id", localUserDetails.id)
        // A worked case: id 7 gives 7 % 2 = 1, so false, and id 8 gives true.
        webEngageUser.setAttribute("is_user_id_even", (localUserDetails.id % 2) == 0)
        webEngageUser.setAttribute("user_type", localUserDetails.type)
        webEngageUser.setAttribute("org_code", AppConfig.getOrgCode())
        // AppConfig's org id is converted with toInt before being sent.
        webEngageUser.setAttribute("org_id", AppConfig.getOrgId().toInt())

        val organizationDetails = getViewModel().getOrgDetailsProvider().getOrgDetails()
        // Organisation attributes are sent only when the provider returns details; the two string
        // ones default to empty when null.
        organizationDetails?.let { org ->
            webEngageUser.setAttribute("country_code", org.countryCode)
            webEngageUser.setAttribute("is_international", org.isInternational)
            webEngageUser.setAttribute("category", org.weCategory.orEmpty())
            webEngageUser.setAttribute("cohort", org.weCohort.orEmpty())
            webEngageUser.setAttribute("is_blacklisted", org.weIsBlacklisted)
            webEngageUser.setAttribute("is_store", org.weIsStore)
            webEngageUser.setAttribute("is_sale", org.weIsSale)
            org.orgCreatedDate?.let { orgCreated ->
                webEngageUser.setAttribute("org_created_date", Date(orgCreated.toLong()))
            }
        }

        // Reads the tutor login info for every role. Only a premiumType of exactly "premium" gives
        // 1; any other value, including "faculty" or null, gives 0.
        val premiumStatus = if (getViewModel().getTutorLoginInfo().premiumType == "premium") 1 else 0
        webEngageUser.setAttribute("premium_status", premiumStatus)

        getViewModel().getTutorLoginInfo().premiumExpiry?.let {
            webEngageUser.setAttribute("premium_expiry", Date(it.toLong()))
        }

        // The renewal attribute is sent only for tutors, as whether the stored renewal value is
        // non-zero.
        if (getViewModel().isTutor()) {
            webEngageUser.setAttribute("is_renewed", getViewModel().getDataManager().getIsRenewed().isNonZero())
        }
    }

    companion object {
        /**
         * Runs once when the class is initialised, before any drawer activity builds its views,
         * and enables vector drawables loaded from resources.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

}
