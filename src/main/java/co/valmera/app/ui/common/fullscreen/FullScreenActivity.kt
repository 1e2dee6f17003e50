/*
 * Shows a full-screen image described by a JSON deep-link extra and, when a click target is given,
 * opens that target when the image is tapped. onCreate parses the extra into a DeeplinkModel and
 * passes it to setupDeeplink. setupDeeplink loads the image from paramOne and builds a second
 * model from paramTwo for the tap listener. Missing or unparseable input closes the screen through
 * onBackPressed.
 */
package co.valmera.app.ui.common.fullscreen

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.utils.ImageUtils
import com.google.gson.Gson
import databinding.FullScreenBinding
import helpers.DeeplinkNavigator

class FullScreenActivity : BaseActivity() {


    lateinit var binding: FullScreenBinding

    /**
     * The image always loads, with the splash background as fallback, but the tap listener is
     * attached only when paramTwo is non-empty and splits into one to three parts.
     */
    private fun setupDeeplink(model: DeeplinkModel) {
        ImageUtils.loadImage(binding.fullScreenImage, model.paramOne, R.drawable.splash_background)
        if (TextUtils.isEmpty(model.paramTwo)) {
            return
        }
        val deeplinkModel = DeeplinkModel()
        // paramTwo holds the click target as "screen[,paramOne[,paramTwo]]"
        model.paramTwo?.split(",")?.let {
            // For example "exam,42" gives screen "exam" and paramOne "42", while four or more
            // parts return with no listener set.
            when (it.size) {
                1 -> {
                    deeplinkModel.screen = it[0]
                }
                2 -> {
                    deeplinkModel.screen = it[0]
                    deeplinkModel.paramOne = it[1]
                }

                3 -> {
                    deeplinkModel.screen = it[0]
                    deeplinkModel.paramOne = it[1]
                    deeplinkModel.paramTwo = it[2]
                }

                else -> {
                    return
                }
            }
        } ?: return

        binding.fullScreenImage.setOnClickListener {
            if (!TextUtils.isEmpty(deeplinkModel.screen)) {
                DeeplinkNavigator.buildIntent(this, deeplinkModel)?.let { startActivity(it) }
            }
        }
    }

    /**
     * As task root there is no activity beneath this one, so the login landing screen is started
     * before the default back handling finishes this one.
     */
    override fun onBackPressed() {
        if (isTaskRoot) {
            startActivity(Intent(this, LoginLandingActivity::class.java))
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FullScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (intent.hasExtra("PARAM_DEEP_LINK")) {
            try {
                // A malformed JSON string throws inside Gson and lands in the catch, which closes
                // the screen just as a missing extra does.
                val deeplinkModel =
                    Gson().fromJson(intent.getStringExtra("PARAM_DEEP_LINK"), DeeplinkModel::class.java)
                setupDeeplink(deeplinkModel)
            } catch (e: Exception) {
                onBackPressed()
            }
        } else {
            onBackPressed()
        }
    }

    companion object

}
