/*
 * Collects the contact a login code is sent to, with one input field switched between mobile and
 * e-mail modes. initViews reads the org settings passed to newInstance, sets the country code
 * prefix and the mode switch, picks the starting mode, then applies any navigation data the host
 * handed in before the view existed. Submitting, through the keyboard action or the host calling
 * retryFallback, checks the trimmed input against the current mode. Only valid input hides the
 * keyboard and reaches the host activity's onCredentialsReceived.
 */
package co.valmera.app.ui.common.loginV2

import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.ui.base.BaseFragment
import databinding.FragmentLoginSignupBinding
import extensions.isFlagOn
import extensions.toVisibility
import login.LoginStepFragment
import utils.ViewUtils

/**
 * Page 1 of the login pager: the mobile number (login type 0) or e-mail (1) a code is sent to. The host's primary
 * button submits it ([retryFallback]); a valid contact goes to the OTP page through [LoginSignupListener.onCredentialsReceived].
 */
class LoginSignupFragment : BaseFragment(), LoginStepFragment {

    interface LoginSignupListener {
        fun onCredentialsSubmitted(credentials: String?)
        fun onNavigateToLogin(bundle: Bundle)
        fun onCredentialsReceived(credentials: String)
        fun onExitRequested()
    }

    private lateinit var binding: FragmentLoginSignupBinding
    private var settings: OrgSettingsResponse.OrgSettings? = null
    /**
     * 0 is mobile and 1 is e-mail. 1 - loginType flips between them.
     */
    private var loginType = 0
    /**
     * The latest data passed to setNavigationData while there was no view. A newer call replaces
     * it.
     */
    private var pendingData: Pair<Int, String?>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentLoginSignupBinding.inflate(inflater, container)
        return binding.root
    }

    override fun initViews(view: View) {
        settings = arguments?.getParcelable(ARG_SETTINGS)
        binding.tvCountryCode.text = "+${settings?.countryISO.orEmpty()}"
        binding.tvSwitchMode.visibility = settings?.toShowAlternateOption.isFlagOn().toVisibility()
        binding.tvSwitchMode.setOnClickListener { setMode(1 - loginType) }
        binding.etContact.setOnEditorActionListener { _, _, _ -> retryFallback(); true }
        // Falls back to mobile when the settings or their login type are null.
        setMode(settings?.loginType ?: 0)
        // Runs after setMode, so prefilled data is not overwritten by the settings' default mode.
        pendingData?.let { setNavigationData(it) }
    }

    /** [data]: the navigation flow and either a contact to prefill or a login type ("0" mobile, "1" e-mail). */
    fun setNavigationData(data: Pair<Int, String?>) {
        if (view == null) {
            pendingData = data
            return
        }
        pendingData = null
        // A null value clears the pending data but leaves the mode and field as they are.
        val value = data.second ?: return
        if (value == "0" || value == "1") {
            setMode(value.toInt())
        } else {
            setMode(if (ViewUtils.isValidEmail(value)) 1 else 0)
            // Set after setMode, because setMode empties the field.
            binding.etContact.setText(value)
        }
    }

    override fun retryFallback() {
        val contact = binding.etContact.text.toString().trim()
        // An empty mobileRegex is passed as null rather than as a regex that matches only empty
        // input.
        val valid = if (loginType == 1) ViewUtils.isValidEmail(contact)
        else ViewUtils.isValidMobile(contact, settings?.mobileRegex?.takeIf { it.isNotEmpty() }?.toRegex())
        // Invalid input only shows the toast, and the listener is not called.
        if (!valid) return showToast(if (loginType == 1) R.string.check_entered_email else R.string.check_entered_number)
        hideKeyboard()
        (activity as? LoginSignupListener)?.onCredentialsReceived(contact)
    }

    private fun setMode(type: Int) {
        loginType = type
        val mobile = type == 0
        binding.tvCountryCode.visibility = mobile.toVisibility()
        // Clears the field on every switch, so text typed for one mode is never checked against
        // the other.
        binding.etContact.setText("")
        // Caps input at 10 characters for mobile and 50 for e-mail.
        binding.etContact.filters = arrayOf(InputFilter.LengthFilter(if (mobile) 10 else 50))
        binding.etContact.inputType = if (mobile) InputType.TYPE_CLASS_PHONE
        else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        binding.etContact.hint = getString(if (mobile) R.string.label_mobile_number_hint else R.string.email_id_hint)
        binding.tvSwitchMode.text = getString(if (mobile) R.string.use_email_instead else R.string.use_mobile_instead)
    }

    companion object {
        private const val ARG_SETTINGS = "param_org_settings"

        fun newInstance(settings: OrgSettingsResponse.OrgSettings) =
            LoginSignupFragment().apply { arguments = Bundle().apply { putParcelable(ARG_SETTINGS, settings) } }
    }
}
