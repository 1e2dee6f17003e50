/*
 * Shows a UserProfileFragment in a FrameLayout built in code and answers InfoFragment's
 * organisation request from the injected DataManager. After recreation it reuses the fragment
 * already in the container instead of adding a second one.
 */
package co.valmera.app.ui.common.userprofile

import android.os.Bundle
import android.widget.FrameLayout
import co.valmera.app.R
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.userprofile.infofragment.InfoFragment
import data.DataManager
import javax.inject.Inject

/** A user's profile (extra `EXTRA_USER_ID`, from a group's participants and the chat window's info). */
class UserProfileActivity : BaseActivity(), InfoFragment.InfoListener {

    @Inject
    lateinit var dataManager: DataManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container gets its id before the lookup below, so a fragment restored into it can be
        // found.
        setContentView(FrameLayout(this).apply { id = R.id.frameLayout })
        // Injection must come before getOrganizationDetails, which reads dataManager.
        activityComponent.inject(this)
        setTitle(R.string.user_profile)
        // The extra is read untyped and converted through toString, so an Int or a numeric String
        // both work; anything else or a missing extra gives -1.
        val profile = supportFragmentManager.findFragmentById(R.id.frameLayout) as UserProfileFragment?
            ?: UserProfileFragment.newInstance(intent.extras?.get("EXTRA_USER_ID")?.toString()?.toIntOrNull() ?: -1, "")
                .also { supportFragmentManager.beginTransaction().add(R.id.frameLayout, it).commit() }
        // Called for both a newly added and a restored fragment.
        profile.loadData()
    }

    override fun getOrganizationDetails(): OrganizationDetails? = dataManager.getOrganizationDetails()
}
