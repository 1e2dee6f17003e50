/*
 * Drives the poster editor reached from the Grow gallery. The heading is edited in a bottom sheet
 * that keeps working after the screen is recreated, the poster is shared through a chooser with a
 * file provider URI, and the share count is read back from the backend. A second test covers the
 * share sheet's download and its fallbacks when the target apps cannot be resolved. `sheetView`
 * waits for a bottom sheet fragment, found by its tag, to have a view before looking inside it.
 */
package co.valmera.app.grow

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.drawer.DrawerKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.tutor.grow.posters.EditPosterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** A tutor opens Grow from the drawer, customises a poster and shares it; then the share sheet's checks. */
@RunWith(RobolectricTestRunner::class)
class PosterTest {

    /** FileProvider keeps each authority's roots in a static cache; each test has its own cache dir. */
    @Before
    fun forgetFileProviderRoots() {
        // Clearing the map drops the roots built for an earlier test's directory; the lookup
        // throws if the field is absent.
        val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    /** The poster screen of the seeded "Admissions open" poster, reached from the tutor drawer's Grow option. */
    private fun openPoster(): EditPosterActivity {
        // Signs in and follows the drawer's Grow option.
        DrawerKit.signIn(DrawerKit.TUTOR)
        val home = DrawerKit.landOnHome()
        DrawerKit.tapOption(home, "Grow")
        val gallery = AppDriver.follow(AppDriver.nextStarted(home)!!)
        val list = gallery.findViewById<LinearLayout>(R.id.grow_list)!!
        // Waits until the gallery shows both poster rows before picking the named one.
        AppDriver.settle { list.childCount == 2 }
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.single { it.text == "Admissions open" }.performClick()
        // Following the started intent gives the poster screen.
        return AppDriver.follow(AppDriver.nextStarted(gallery)!!) as EditPosterActivity
    }

    /**
     * Reads a TextView's text as a String; the `!!` fails if the id is not on screen.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * Bottom sheet fragments are added asynchronously, so the tag lookup gives null right after
     * the tap; the wait holds until the fragment has a view.
     */
    private fun sheetView(activity: EditPosterActivity, tag: String, id: Int): View {
        AppDriver.settle { activity.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        // requireView and `!!` fail at once if the sheet or the child id is missing.
        return activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById(id)!!
    }

    /**
     * Only taps share; callers then wait on the sheet through sheetView.
     */
    private fun openShareSheet(poster: EditPosterActivity) {
        poster.findViewById<View>(R.id.btnShare)!!.performClick()
    }

    /**
     * Covers editing the heading and sharing the poster.
     */
    @Test
    fun posterIsEditedAndShared() {
        // var because recreation replaces the activity instance.
        var poster = openPoster()
        // The poster starts from its seeded heading, organisation name and number.
        assertEquals("Admissions open", poster.text(R.id.tvHeadingWithoutLogo))
        assertEquals("Valmera", poster.text(R.id.tvOrgNameWithoutLogo))
        assertEquals("9876500003", poster.text(R.id.tvWhatsappWithoutLogo))

        // Edit opens the EditPosterBottomSheet fragment.
        poster.findViewById<View>(R.id.btnEdit)!!.performClick()
        AppDriver.settle { poster.supportFragmentManager.findFragmentByTag("EditPosterBottomSheet") != null }
        // A rotation rebuilds the screen and the sheet, which still edits the poster.
        poster = AppDriver.recreate(poster)
        // Waits for the rebuilt screen to show the heading again before the sheet is edited.
        AppDriver.settle { poster.text(R.id.tvHeadingWithoutLogo) == "Admissions open" }
        (sheetView(poster, "EditPosterBottomSheet", R.id.grow_edit_heading) as EditText).setText("Admissions open for 2027")
        // Saving in the sheet updates the poster's heading.
        sheetView(poster, "EditPosterBottomSheet", R.id.grow_edit_save).performClick()
        AppDriver.settle()
        assertEquals("Admissions open for 2027", poster.text(R.id.tvHeadingWithoutLogo))

        // Tapping share writes the poster image before any share option is used.
        openShareSheet(poster)
        // image.png in the cache dir must exist with content.
        assertTrue(File(poster.cacheDir, "image.png").length() > 0)
        // "More" starts a chooser that wraps the send intent.
        sheetView(poster, "DownloadAndShareBottomSheet", R.id.grow_share_more).performClick()
        val chooser = AppDriver.nextStarted(poster)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The image is offered through the file provider, not as a file path.
        assertEquals("co.valmera.cryst.fileprovider", uri.authority)
        assertTrue(uri.path!!.endsWith("image.png"))
        // The share count is sent after the chooser starts, so the test waits until the backend
        // shows it.
        AppDriver.settle { AppDriver.backend.posters().single { it.get("id").asInt == 1 }.get("shareCount").asInt == 1 }
        assertEquals(1, AppDriver.backend.posters().single { it.get("id").asInt == 1 }.get("shareCount").asInt)
    }

    /** On API 35: download runs without the storage permission; missing WhatsApp copies the text; missing Facebook says so. */
    @Test
    fun shareSheetChecks() {
        // Covers the share sheet's download and its missing-app cases.
        val poster = openPoster()
        openShareSheet(poster)
        // Download saves a copy of the poster.
        sheetView(poster, "DownloadAndShareBottomSheet", R.id.grow_share_download).performClick()
        AppDriver.settle()
        // The saved copy is looked for under a "saved" folder in the external pictures dir, or
        // under filesDir when there is no external dir.
        val saved = File(poster.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES) ?: poster.filesDir, "saved")
        // At least one non-empty file whose name starts with "poster" must be there.
        assertTrue(saved.listFiles()!!.any { it.name.startsWith("poster") && it.length() > 0 })
        assertTrue(app.getString(R.string.download_completed) in AppDriver.visibleTexts(poster))

        // With checkActivities on, starting an activity that nothing resolves throws
        // ActivityNotFoundException instead of being recorded.
        org.robolectric.Shadows.shadowOf(app).checkActivities(true) // neither WhatsApp nor Facebook is installed
        openShareSheet(poster)
        // With that app missing, the share text is copied to the clipboard.
        sheetView(poster, "DownloadAndShareBottomSheet", R.id.grow_share_whatsapp).performClick()
        val clip = (poster.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The copied text starts with the invite line and link.
        assertTrue(clip.getItemAt(0).text.startsWith("Join Valmera for classes: http://app.valmera.co/"))

        openShareSheet(poster)
        // With the other app missing, the screen says it is not installed.
        sheetView(poster, "DownloadAndShareBottomSheet", R.id.grow_share_facebook).performClick()
        AppDriver.settle()
        assertTrue(app.getString(R.string.facebook_not_installed) in AppDriver.visibleTexts(poster))
    }
}
