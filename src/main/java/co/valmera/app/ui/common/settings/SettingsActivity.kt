/*
 * Shows the settings screen and hands every toggle and action to an injected MVP presenter, which
 * owns the stored preferences and the user's state. onCreate inflates the layout, injects and
 * attaches the presenter, then either starts a logout at once when the launching intent carries
 * the logout extra, or picks the guest or signed-in buttons and asks the presenter to load
 * settings. The presenter answers through the view callbacks: refreshSettings builds every control
 * via setupViews, the update methods resync single switches, and onLogoutComplete clears the
 * application's user session. The presenter is detached again in onDestroy.
 */
package co.valmera.app.ui.common.settings

import analytics.Analytics
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Annotation
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MenuItem
import android.view.View
import co.valmera.app.ValmeraApplication
import co.valmera.app.ValmeraBuildInfo
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.customgrading.CustomGradingActivity
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.ui.tutor.deleteuser.DeleteUserActivity
import co.valmera.app.utils.AppConstants
import databinding.SettingsBinding
import flags.FeatureFlags
import helpers.ActivityUtils
import helpers.DeeplinkNavigator
import helpers.SafeClickListener
import java.util.HashMap
import javax.inject.Inject
import listeners.ConfirmDialogListener
import mvp.MvpPresenter
import mvp.MvpView
import dialogs.ConfirmDialog

class SettingsActivity : BaseActivity(), MvpView {

    companion object {
    }

    /**
     * Set by activityComponent.inject in injectDependencies, so any use before that call throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var presenter: MvpPresenter<MvpView>
    private lateinit var binding: SettingsBinding
    /**
     * Assigned only in setupSignOutDialog, which runs inside setupViews, so the sign-out button
     * works only after the presenter has called refreshSettings.
     */
    private lateinit var signOutDialog: CommonMessageDialog


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = SettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Injection and attach must come before the branch below, because every path from here on
        // calls the presenter.
        injectDependencies()

        // Only the presence of the extra is checked, not its value. On this path settings are
        // never loaded, and the progress bar stays visible while the logout runs.
        if (intent.hasExtra("PARAM_LOG_OUT")) {
            binding.progress.visibility = View.VISIBLE
            presenter.logout()
        } else {
            binding.progress.visibility = View.GONE
            // A guest gets the login/register button in place of sign out, and the two are never
            // shown together.
            if (presenter.isGuestUser()) {
                binding.loginRegisterButton.visibility = View.VISIBLE
                binding.signOut.visibility = View.GONE
                binding.loginRegisterButton.setOnClickListener {
                    // The deeplink asks the navigator for the login/registration screen with a
                    // level parameter, opened under the guest role.
                    val deeplink = DeeplinkModel()
                    deeplink.screen = "UTIL_LOGIN_REGISTRATION"
                    deeplink.paramOne = "level_0"
                    DeeplinkNavigator.navigate(this, deeplink, AppConstants.UserRole.GUEST.value)
                }
            } else {
                binding.loginRegisterButton.visibility = View.GONE
                binding.signOut.visibility = View.VISIBLE
            }
            // The controls are not filled here; that happens only when the presenter calls back
            // refreshSettings.
            presenter.loadSettings()
        }
    }

    private fun injectDependencies() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    /**
     * Runs on every refreshSettings, so each call sets the switch states again, replaces all click
     * and change listeners and builds a new sign-out dialog.
     */
    private fun setupViews() {
        setupToolbar()
        setupTermsText()
        setupSignOutDialog()

        binding.pushSwitch.isChecked = presenter.isPushEnabled()
        binding.soundSwitch.isChecked = presenter.isSoundEnabled()
        // Checked only when the tri-state equals YES; NO and INVALID both show the switch
        // unchecked.
        binding.triStateDeliverySwitch.isChecked = presenter.getTriState() == AppConstants.TriState.YES.value
        binding.autoPipSwitch.isChecked = presenter.isAutoPipEnabled()
        binding.tvCustomGrading.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_navigate_next_black, 0)

        binding.pushSwitch.setOnCheckedChangeListener { _, isChecked -> presenter.setPushEnabled(isChecked) }
        binding.soundSwitch.setOnCheckedChangeListener { _, isChecked -> presenter.setSoundEnabled(isChecked) }
        // Both switching on and switching off reach the presenter.
        binding.triStateDeliverySwitch.setOnCheckedChangeListener { _, isChecked -> presenter.enableTriState(isChecked) }
        binding.autoPipSwitch.setOnCheckedChangeListener { _, isChecked -> presenter.setAutoPip(isChecked) }

        // The version label comes from a fixed literal formatted into the version_name resource,
        // not from the package info.
        binding.versionTv.text = String.format(getString(R.string.version_name), "1.4.83.8")

        // INVALID hides the delivery switch entirely, while YES and NO keep it visible.
        if (presenter.getTriState() == AppConstants.TriState.INVALID.value)
            binding.triStateDeliverySwitch.visibility = View.GONE
        else
            binding.triStateDeliverySwitch.visibility = View.VISIBLE


        // Custom grading is offered only to a logged-in tutor whose second tri-state is NO; YES or
        // INVALID hide it.
        if (presenter.isUserTutor() && presenter.isUserLoggedIn() && presenter.getSecondTriState() == AppConstants.TriState.NO.value)
            binding.tvCustomGrading.visibility = View.VISIBLE
        else
            binding.tvCustomGrading.visibility = View.GONE


        // Both checks must hold: API 26 or higher and the device feature. For example, an API 26
        // device without the picture-in-picture feature hides the switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            binding.autoPipSwitch.visibility = View.VISIBLE
        } else
            binding.autoPipSwitch.visibility = View.GONE


        // From API 26 the button opens the system notification settings; older versions instead
        // show two in-app switches bound to the presenter's first and second options.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding.notificationSettings.visibility = View.VISIBLE
            binding.firstSettingsRow.visibility = View.GONE
            binding.secondSettingsRow.visibility = View.GONE
        } else {
            binding.firstSettingsRow.visibility = View.VISIBLE
            binding.secondSettingsRow.visibility = View.VISIBLE
            binding.notificationSettings.visibility = View.GONE

            binding.firstSettingsRow.isChecked = presenter.getFirstOption()
            binding.secondSettingsRow.isChecked = presenter.getSecondOption()

            binding.firstSettingsRow.setOnCheckedChangeListener { _, isChecked ->
                presenter.setFirstOption(isChecked)
            }
            binding.secondSettingsRow.setOnCheckedChangeListener { _, isChecked ->
                presenter.setSecondOption(isChecked)
            }
        }

        // The delete row is shown to logged-in tutors only. Registered users get the user icon and
        // the reg_users label; clicks go to onDeleteAccountClick.
        if (presenter.isUserTutor() && presenter.isUserLoggedIn()) {
            binding.deleteAccount.visibility = View.VISIBLE
            binding.deletedivider.visibility = View.VISIBLE
            if (presenter.isRegisteredUser()) {
                binding.deleteUserIcon.setImageResource(R.drawable.ic_user)
                binding.deleteActionText.setText(R.string.reg_users)
            }
        } else {
            binding.deleteAccount.visibility = View.GONE
            binding.deletedivider.visibility = View.GONE
        }

        // The build info screen opens only where the feature flag allows it
        binding.versionTv.setOnClickListener(object : SafeClickListener() {
            override fun onSafeClick(view: View?) {
                view ?: return
                if (FeatureFlags.isBuildInfoEnabled(application).not()) return
                startActivity(Intent(this@SettingsActivity, ValmeraBuildInfo::class.java))
            }
        })

        binding.notificationSettings.setOnClickListener { showNotificationDialog() }
        binding.privacyPolicy.setOnClickListener { openPrivacyPolicy() }
        binding.tvCustomGrading.setOnClickListener { openCustomGrading() }
        binding.deleteAccount.setOnClickListener { onDeleteAccountClick() }
        binding.shareApp.setOnClickListener { shareApp() }
        binding.rateTheApp.setOnClickListener { openAppLink() }
        binding.signOut.setOnClickListener { showSignOutDialog() }
    }

    /**
     * Rechecks the same tutor and logged-in condition that makes the row visible. Registered users
     * open DeleteUserActivity, and everyone else goes to the help-and-support deeplink.
     */
    private fun onDeleteAccountClick() {
        if (presenter.isUserTutor() && presenter.isUserLoggedIn()) {
            if (presenter.isRegisteredUser()) {
                startActivity(Intent(this, DeleteUserActivity::class.java))
            } else {
                openHelpAndSupport()
            }
        }
    }
    /**
     * Navigates only when organization details exist, carry helpAndSupport and that holds a
     * deeplink; if any of these is missing, the click does nothing. The role passed on comes from
     * the presenter.
     */
    private fun openHelpAndSupport(){
        presenter.getOrganizationDetails()?.run {
            var organizationDetails: OrganizationDetails? = null
            presenter.getOrganizationDetails()?.let {
                if (it.helpAndSupport != null) {
                    organizationDetails = it
                }
            }
            var deeplink: DeeplinkModel? = null
            organizationDetails?.helpAndSupport?.deeplink?.let {
                deeplink = it
            }
            deeplink?.let {
                DeeplinkNavigator.navigate(this@SettingsActivity, it, presenter.getUserRole())
            }
        }
    }
    /**
     * The presenter calls this once its settings are loaded, and the whole screen is rebuilt from
     * them.
     */
    override fun refreshSettings() {
        setupViews()
    }

    override fun updatePushToggle() {
        binding.pushSwitch.isChecked = presenter.isPushEnabled()
    }

    override fun updateSoundToggle() {
        binding.soundSwitch.isChecked = presenter.isSoundEnabled()
    }

    override fun updateTriStateToggle() {
        binding.triStateDeliverySwitch.isChecked = presenter.getTriState() == AppConstants.TriState.YES.value
    }

    /**
     * Clears the stored session, then tells the presenter that sign-out has finished by passing
     * false.
     */
    override fun onLogoutComplete() {
        (application as ValmeraApplication).getUserSession().clear()
        presenter.updateSignOutState(false)
    }

    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    /**
     * The toolbar's up arrow, enabled in setupToolbar, behaves like the back button; other items
     * fall through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val retValue: Boolean
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                retValue = true
            }
            else -> retValue = super.onOptionsItemSelected(item)
        }
        return retValue
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setTitle(R.string.settings)
            setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * The title joins sign_out_from, app_name and " ?". A positive click shows progress, logs a
     * sign-out event with empty parameters, starts the logout and closes the dialog.
     */
    private fun setupSignOutDialog() {
        val cancelTxt = getString(R.string.cancel)
        val signOutTxt = getString(R.string.sign_out)
        val titleTxt = getString(R.string.sign_out_from) + getString(R.string.app_name) + " ?"

        signOutDialog = CommonMessageDialog.newInstance(
            cancelTxt,
            signOutTxt,
            titleTxt,
            null
        )

        signOutDialog.setListener(object : ConfirmDialogListener {
            override fun onPositiveClick() {
                showProgress(getString(R.string.signing_out))
                Analytics.logEvent("user_signout", HashMap(), this@SettingsActivity)
                presenter.logout()
                signOutDialog.dismiss()
            }

            override fun onNegativeClick() {
                signOutDialog.dismiss()
            }
        })
    }

    /**
     * If showing the dialog throws, the catch starts the logout directly, without the confirmation
     * step.
     */
    private fun showSignOutDialog() {
        try {
            signOutDialog.show(supportFragmentManager, CommonMessageDialog.TAG)
        } catch (e: Exception) {
            presenter.logout()
            e.printStackTrace()
        }
    }

    private fun openCustomGrading() {
        startActivity(Intent(this, CustomGradingActivity::class.java))
    }

    /**
     * The shared text is the app name, the colon string, the link header and the package name
     * joined together. The intent is started only when some app can handle ACTION_SEND.
     */
    fun shareApp() {
        val intent = Intent(Intent.ACTION_SEND)
            .putExtra(
                Intent.EXTRA_TEXT, "${getString(R.string.app_name)}${getString(R.string.app_colon)}" +
                        "${getString(R.string.app_link_header)}$packageName"
            )
            .setType("text/plain")
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * Opens the same link-header-plus-package address with ACTION_VIEW. The resolveActivity check
     * keeps startActivity from throwing when no app can handle it.
     */
    fun openAppLink() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("${getString(R.string.app_link_header)}$packageName"))
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * Starts from a default address and replaces it with the organization's privacy URL only when
     * that URL is non-null.
     */
    private fun openPrivacyPolicy() {
        var privacyPolicyUrl: String = "https://privacy-policy.example"
        if (presenter.getOrganizationDetails()?.privacyPolicyUrl != null) {
            privacyPolicyUrl = presenter.getOrganizationDetails()?.privacyPolicyUrl ?: ""
        }
        ActivityUtils.openUrl(this, privacyPolicyUrl)
    }

    /**
     * Each Annotation with key "click" in the settings_tnc resource becomes an underlined,
     * accent-coloured clickable span over the same range, which opens the terms page; other keys
     * are ignored. If the resource is not a SpannedString, the cast throws, the catch prints it
     * and the text view is left as it was.
     */
    private fun setupTermsText() {
        try {
            val text = getText(R.string.settings_tnc) as SpannedString
            val spanned = SpannableStringBuilder(text)
            val annotations = text.getSpans(0, text.length, Annotation::class.java)
            if (annotations.isNotEmpty()) {
                for (annotation: Annotation in annotations) {
                    if (annotation.key == "click")
                        run {
                            spanned.setSpan(object : ClickableSpan() {
                                override fun onClick(textView: View) {
                                    val link = "https://app-terms.example/termsOfUse.html"
                                    ActivityUtils.openUrl(this@SettingsActivity, link)
                                }

                                override fun updateDrawState(ds: TextPaint) {
                                    super.updateDrawState(ds)
                                    ds.isUnderlineText = true
                                    ds.color = resources.getColor(R.color.colorAccent)
                                }
                            }, text.getSpanStart(annotation), text.getSpanEnd(annotation), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                }
            }
            binding.settingsTnc.setText(spanned)
            // LinkMovementMethod is needed for the ClickableSpan to get taps at all, and the
            // transparent highlight hides the tap background.
            binding.settingsTnc.setMovementMethod(LinkMovementMethod.getInstance())
            binding.settingsTnc.setHighlightColor(Color.TRANSPARENT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reached only from the button shown on API 26 and higher, where notification sound and
     * vibration are set per channel.
     */
    private fun showNotificationDialog() {
        val title = getString(R.string.notification_settings)
        val message = getString(R.string.you_can_change_sound_and_vibration_settings)
        val positive = getString(R.string.goto_settings_caps)
        // A positive click opens the system settings for one fixed notification channel of this
        // package; a negative click does nothing.
        val callbackRef = object : ConfirmDialog.ConfirmDialogListener {
            override fun onPositiveClick(callback: Int) {
                val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, "co.valmera.cryst.notifications_default")
                startActivity(intent)
            }

            override fun onNegativeClick(callback: Int) {}
        }
        ConfirmDialog(this, 3, R.drawable.ic_notification_popup, title, message, positive, callbackRef, false, "", true).show()
    }
}
