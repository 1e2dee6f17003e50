/*
 * Resolves the settings screen from the parentless tree built by inflate: a toolbar, a progress
 * view, six toggles, four labels, an icon and several plain View fields. All twenty-one lookups
 * run in the constructor in declaration order, and each is forced with !!.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R

/** View binding of layout/settings (hand-written). */
class SettingsBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val progress: View = root.findViewById(R.id.progress)!!
    /**
     * The six toggles, firstSettingsRow and secondSettingsRow included, are typed as
     * CompoundButton. Each id must point at a checkable widget, or the assignment fails with a
     * cast exception.
     */
    val pushSwitch: CompoundButton = root.findViewById(R.id.pushSwitch)!!
    val soundSwitch: CompoundButton = root.findViewById(R.id.soundSwitch)!!
    val triStateDeliverySwitch: CompoundButton = root.findViewById(R.id.triStateDeliverySwitch)!!
    val autoPipSwitch: CompoundButton = root.findViewById(R.id.autoPipSwitch)!!
    val firstSettingsRow: CompoundButton = root.findViewById(R.id.firstSettingsRow)!!
    val secondSettingsRow: CompoundButton = root.findViewById(R.id.secondSettingsRow)!!
    val tvCustomGrading: TextView = root.findViewById(R.id.tvCustomGrading)!!
    val versionTv: TextView = root.findViewById(R.id.versionTv)!!
    val settingsTnc: TextView = root.findViewById(R.id.settingsTnc)!!
    val deleteActionText: TextView = root.findViewById(R.id.deleteActionText)!!
    val deleteUserIcon: ImageView = root.findViewById(R.id.deleteUserIcon)!!
    /**
     * These last fields are typed only as View, which is enough to change visibility or set click
     * listeners without knowing the concrete widget.
     */
    val loginRegisterButton: View = root.findViewById(R.id.loginRegisterButton)!!
    val signOut: View = root.findViewById(R.id.signOut)!!
    val notificationSettings: View = root.findViewById(R.id.notificationSettings)!!
    val deleteAccount: View = root.findViewById(R.id.deleteAccount)!!
    val deletedivider: View = root.findViewById(R.id.deletedivider)!!
    val privacyPolicy: View = root.findViewById(R.id.privacyPolicy)!!
    val shareApp: View = root.findViewById(R.id.shareApp)!!
    val rateTheApp: View = root.findViewById(R.id.rateTheApp)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = SettingsBinding(inflater.inflate(R.layout.settings, null, false))
    }
}
