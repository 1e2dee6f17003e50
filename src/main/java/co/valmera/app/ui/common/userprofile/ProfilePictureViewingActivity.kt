/*
 * Shows one user's profile image on its own screen. It loads the image only when the
 * USER_PROFILE_IMAGE extra is present and non-empty, passing it with the USER_NAME extra to
 * ImageUtils.loadProfileImage; otherwise the image view is left as inflated.
 */
package co.valmera.app.ui.common.userprofile

import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.utils.ImageUtils
import databinding.ProfilePictureViewingBinding

class ProfilePictureViewingActivity : AppCompatActivity() {

    companion object {
        const val USER_PROFILE_IMAGE = "USER_PROFILE_IMAGE"
        const val USER_NAME = "USER_NAME"
    }

    lateinit var binding: ProfilePictureViewingBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ProfilePictureViewingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (intent.hasExtra(USER_PROFILE_IMAGE) && !TextUtils.isEmpty(intent.getStringExtra(USER_PROFILE_IMAGE))) {
            val profileImage = intent.getStringExtra(USER_PROFILE_IMAGE)
            // USER_NAME may be absent, and then null is passed on unchecked.
            val userName = intent.getStringExtra(USER_NAME)
            ImageUtils.loadProfileImage(binding.profileImage, profileImage, userName)
        }
    }
}
