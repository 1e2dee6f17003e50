/*
 * Looks up the login landing screen: a ViewPager2 with its TabLayout, the login input with its
 * country code, the actions for a saved account and for guests, and a quick login block. inflate
 * delegates to bind, so both paths run the same lookups in declaration order. The quick login
 * buttons live in their own include and are reached through LayoutQuickLogin.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import co.valmera.app.R
import com.google.android.material.tabs.TabLayout

/** View binding of activity_login_landing (hand-written). */
class ActivityLoginLandingBinding private constructor(val root: View) {
    /**
     * This is ViewPager2 from androidx.viewpager2, not the older ViewPager used by other bindings
     * in this package. The two take different adapter types, so they cannot be swapped.
     */
    val viewPager: ViewPager2 = root.findViewById(R.id.viewPager)!!
    val tabLayout: TabLayout = root.findViewById(R.id.tabLayout)!!
    val etLoginInput: EditText = root.findViewById(R.id.etLoginInput)!!
    val btnContinueSaved: TextView = root.findViewById(R.id.btnContinueSaved)!!
    val tvCountryCode: TextView = root.findViewById(R.id.tvCountryCode)!!
    val tvLoginAnotherAccount: TextView = root.findViewById(R.id.tvLoginAnotherAccount)!!
    val tvExploreAsGuest: TextView = root.findViewById(R.id.tvExploreAsGuest)!!
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)!!
    val tvLoginHint: TextView = root.findViewById(R.id.tvLoginHint)!!
    val tvLoginText: TextView = root.findViewById(R.id.tvLoginText)!!
    val layoutLoginForm: View = root.findViewById(R.id.layoutLoginForm)!!
    val layoutLoginInput: View = root.findViewById(R.id.layoutLoginInput)!!
    val countryCodeDivider: View = root.findViewById(R.id.countryCodeDivider)!!
    val layoutSecondaryActions: View = root.findViewById(R.id.layoutSecondaryActions)!!
    val layoutSingleImage: View = root.findViewById(R.id.layoutSingleImage)!!
    val ivSettings: View = root.findViewById(R.id.ivSettings)!!
    val layoutQuickLogin = LayoutQuickLogin(root.findViewById(R.id.layoutQuickLogin)!!)

    /**
     * Searched from the include's root, so the three buttons resolve only inside layoutQuickLogin.
     * All three are typed View, which allows clicks and visibility without a cast.
     */
    class LayoutQuickLogin(val root: View) {
        val btnOtherOptions: View = root.findViewById(R.id.btnOtherOptions)!!
        val btnTruecaller: View = root.findViewById(R.id.btnTruecaller)!!
        val btnOtpless: View = root.findViewById(R.id.btnOtpless)!!
    }

    companion object {
        fun inflate(inflater: LayoutInflater) = bind(inflater.inflate(R.layout.activity_login_landing, null, false))

        fun bind(view: View) = ActivityLoginLandingBinding(view)
    }
}
