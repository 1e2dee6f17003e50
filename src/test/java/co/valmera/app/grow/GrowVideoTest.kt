/*
 * Covers the Grow video player in its two roles: a template preview, whose edit button opens the
 * template form after one failed request, and a saved video, which is shared, downloaded and
 * deleted. The @Before method clears FileProvider's static root cache by reflection before each
 * test. Screens are reached from the drawer through GrowKit, and failures are scripted on the
 * backend with failNext.
 */
package co.valmera.app.grow

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.data.model.grow.videos.TemplateForm
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.tutor.grow.videos.GrowVideoPlayActivity
import co.valmera.app.ui.tutor.grow.videos.MyVideosActivity
import co.valmera.app.ui.tutor.grow.videos.VideoEditFormActivity
import helpers.AudioFileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A template is previewed and its form opened; a saved video is shared, downloaded and deleted. */
@RunWith(RobolectricTestRunner::class)
class GrowVideoTest {

    /** FileProvider keeps each authority's roots in a static cache; each test has its own files dir. */
    @Before
    fun forgetFileProviderRoots() {
        // getDeclaredField throws NoSuchFieldException if FileProvider has no field named sCache,
        // which fails every test in the class before it starts.
        val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    @Suppress("DEPRECATION")
    @Test
    fun templateFormOpensFromThePreview() {
        // The "Our results" template opens in the player as a preview.
        val player = GrowKit.openTemplate("Our results") as GrowVideoPlayActivity
        val edit = player.findViewById<View>(R.id.editButton)!!
        // A template shows its edit button and hides the saved-video options.
        assertEquals(View.VISIBLE, edit.visibility)
        assertEquals(View.GONE, player.findViewById<View>(R.id.optionsLayout)!!.visibility)

        // The first request to create the form fails with 500.
        AppDriver.backend.failNext("POST /v1/grow/videos/templates/vt3/forms", 500)
        edit.performClick()
        // The button stops being clickable while the request is under way, so a second tap cannot
        // send another.
        assertFalse(edit.isClickable)
        // The button becomes clickable again after the failure.
        AppDriver.settle { edit.isClickable }
        // A failed request shows a busy message.
        assertEquals("The service is busy, please try again", ShadowToast.getTextOfLatestToast())

        // The second tap succeeds and starts the form screen.
        edit.performClick()
        val form = AppDriver.nextStarted(player)!!
        assertEquals(VideoEditFormActivity::class.java.name, form.component!!.className)
        // SINGLE_TOP reuses a form screen that is already on top instead of stacking another.
        assertTrue(form.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
        assertEquals("Our results", form.getParcelableExtra<TemplateForm>("PARAM_TEMPLATE_FORM")!!.title)
        // The backend recorded a form for template vt3.
        assertEquals("vt3", AppDriver.backend.videoForms().last().get("templateId").asString)
        // The started form shows the template's title.
        assertTrue("Our results" in AppDriver.visibleTexts(AppDriver.follow(form)))
    }

    @Suppress("DEPRECATION")
    @Test
    fun savedVideoIsSharedDownloadedAndDeleted() {
        // "My videos" is a row in the same Grow list as the templates.
        val videos = GrowKit.tapRow(GrowKit.openVideoGallery(), R.id.grow_list, app.getString(R.string.my_videos))
        val player = GrowKit.tapRow(videos, R.id.my_videos_list, "Physics admissions") as GrowVideoPlayActivity
        // A saved video has no edit button.
        assertEquals(View.GONE, player.findViewById<View>(R.id.editButton)!!.visibility)

        // Not on disk yet: downloaded first, then shared through the file provider
        player.findViewById<View>(R.id.whatsappShare)!!.performClick()
        // The share starts only after the file is on disk.
        val share = AppDriver.nextStarted(player)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The send intent is aimed at the "com.whatsapp" package.
        assertEquals("com.whatsapp", share.`package`)
        // The stream is a content URI from the app's file provider, not a raw file path.
        assertEquals("co.valmera.cryst.fileprovider", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        // The downloaded file holds the backend's content for this video.
        assertEquals("physics admissions video", AudioFileUtils.getFile(player, "Physics admissions")!!.readText())

        // Tapping download again finds the file already saved.
        player.findViewById<View>(R.id.download)!!.performClick()
        AppDriver.settle()
        assertTrue(app.getString(R.string.video_already_downloaded) in AppDriver.visibleTexts(player))

        // The first delete fails with 500.
        AppDriver.backend.failNext("DELETE /v1/grow/videos/mine/mv1", 500)
        confirmDelete(player)
        // The toast comes after the response, so the test waits for it.
        AppDriver.settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The service is busy, please try again", ShadowToast.getTextOfLatestToast())

        // The second confirmation deletes the video.
        confirmDelete(player)
        val back = AppDriver.nextStarted(player)!!
        assertEquals(MyVideosActivity::class.java.name, back.component!!.className)
        // CLEAR_TOP returns to an existing MyVideosActivity and removes the player above it.
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertEquals(app.getString(R.string.video_deleted), ShadowToast.getTextOfLatestToast())
        // Only mv2 is left among tutor 301's videos.
        assertEquals(listOf("mv2"), AppDriver.backend.myVideos().filter { it.get("tutorUserId").asInt == 301 }.map { it.get("videoId").asString })
        // The second confirmation's outcome is handled once.
        assertNull(shadowOf(player).nextStartedActivity)
    }

    /**
     * Taps delete, then walks the dialog's view tree for its buttons and taps the one labelled
     * with delete_caps; single fails if there is none or more than one.
     */
    private fun confirmDelete(player: GrowVideoPlayActivity) {
        player.findViewById<View>(R.id.delete)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        fun buttons(v: View): List<Button> = if (v is Button) listOf(v)
            else if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) } else emptyList()
        buttons(dialog.window!!.decorView).single { it.text == app.getString(R.string.delete_caps) }.performClick()
    }
}
