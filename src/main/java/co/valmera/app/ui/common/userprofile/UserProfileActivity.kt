package co.valmera.app.ui.common.userprofile

import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/** A user's profile (plain: its title; the group chat opens it with `EXTRA_USER_ID`). */
class UserProfileActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.user_profile)
    }
}
