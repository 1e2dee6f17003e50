/*
 * Exercises the offline-downloads screens that a signed-in parent reaches from the drawer: the
 * course list, one course's files, and playback of a downloaded video. The @Before method saves
 * Content records straight into the app's offline manager, so each test starts from the same three
 * documents. openDownloads and openPhysics walk from the drawer to the course list and then the
 * files list through AppDriver. Every row lookup goes through rows, which lets the UI settle and
 * keys each laid-out row by its title, so titles must differ within a list. The video test writes
 * a one-second WAV into the download cache under a remote URI key, so the player reads it from the
 * cache.
 */
package co.valmera.app.offline

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.drawer.DrawerKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.common.offline.download.OfflineDownloadActivity
import co.valmera.app.ui.common.offline.download.OfflineDownloadFilesActivity
import co.valmera.app.ui.common.offline.player.ExoPlayerActivity
import co.valmera.app.utils.AppConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import v4.Content
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The downloaded courses (from the parent drawer's "Offline downloads") and a course's files. */
@RunWith(RobolectricTestRunner::class)
class OfflineDownloadsTest {

    /**
     * The document content type as a string, the form the Content records below take.
     */
    private val doc = AppConstants.ContentType.DOCUMENT.value.toString()
    /**
     * Kept as a field so the remove step can check that the file itself is deleted.
     */
    private lateinit var notes: File

    /** Two documents of Physics (one file on the device, one gone) and one of an expired Chemistry course, as downloads leave them. */
    @Before
    fun downloaded() {
        // The file holds only a PDF header line: it exists on disk, but the viewer step later
        // expects it to fail to load.
        notes = File(app.filesDir, "downloads/notes.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF-1.4") }
        val store = app.getOfflineManager()
        store.saveContent(Content("c1", "Notes", null, notes.path, notes.path, "application/pdf", false, 3, "0", "7", "Physics", 0, doc, null, null))
        // This path is never written, so Worksheet and Salts point at a file that is not on the
        // device.
        val gone = File(app.filesDir, "downloads/worksheet.pdf").path
        store.saveContent(Content("c2", "Worksheet", null, gone, gone, "application/pdf", false, 3, "0", "7", "Physics", 0, doc, null, null))
        // Salts is stamped one day (86,400,000 ms) before now; the course test expects Chemistry
        // to be treated as expired.
        store.saveContent(Content("c3", "Salts", null, gone, gone, "application/pdf", false, 3, "0", "8", "Chemistry",
            System.currentTimeMillis() - 86_400_000, doc, null, null))
    }

    private fun openDownloads(): OfflineDownloadActivity {
        DrawerKit.signIn(DrawerKit.PARENT)
        val home = DrawerKit.landOnHome()
        DrawerKit.tapOption(home, "Offline downloads")
        // The cast fails if the drawer option opens any other screen.
        return AppDriver.follow(AppDriver.nextStarted(home)!!) as OfflineDownloadActivity
    }

    /** The list's rows, by the text of [titleId]. */
    private fun rows(screen: Activity, listId: Int, titleId: Int): Map<String, View> {
        // Only children the RecyclerView has laid out are mapped, and associateBy keeps the last
        // row when two rows share a title.
        val list = screen.findViewById<RecyclerView>(listId)!!
        // Lets pending UI work run before the children are read, so rows reflect the latest clicks
        // or deletions.
        AppDriver.settle(500)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(titleId).text.toString() }
    }

    private fun snackbar(screen: Activity): View? {
        AppDriver.settle(300)
        // Returns null when the snackbar text is absent or hidden, so a caller's cast to TextView
        // fails when no snackbar is up.
        return screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.takeIf { it.isShown }
    }

    private fun openPhysics(): OfflineDownloadFilesActivity {
        val downloads = openDownloads()
        // getValue throws if no row titled Physics is visible.
        rows(downloads, R.id.rv_courses, R.id.tv_course_name).getValue("Physics").performClick()
        return AppDriver.follow(AppDriver.nextStarted(downloads)!!) as OfflineDownloadFilesActivity
    }

    @Test
    fun coursesListAndExpiredCourse() {
        val downloads = openDownloads()
        assertEquals(app.getString(R.string.my_downloads_with_size, 3), downloads.supportActionBar!!.title)
        assertEquals(setOf("Chemistry", "Physics"), rows(downloads, R.id.rv_courses, R.id.tv_course_name).keys)

        // An expired course shows the snackbar instead of its files; OK removes its downloads.
        rows(downloads, R.id.rv_courses, R.id.tv_course_name).getValue("Chemistry").performClick()
        assertEquals(app.getString(R.string.this_course_has_expired), (snackbar(downloads) as TextView).text.toString())
        // No activity was started, so the expired course's files never open.
        assertNull(shadowOf(downloads).nextStartedActivity)
        // The snackbar action removes Chemistry's downloads, and the list then holds only Physics.
        downloads.findViewById<View>(com.google.android.material.R.id.snackbar_action)!!.performClick()
        assertEquals(setOf("Physics"), rows(downloads, R.id.rv_courses, R.id.tv_course_name).keys)

        rows(downloads, R.id.rv_courses, R.id.tv_course_name).getValue("Physics").performClick()
        val files: Intent = AppDriver.nextStarted(downloads)!!
        assertEquals(OfflineDownloadFilesActivity::class.java.name, files.component!!.className)
        assertEquals("Physics", files.getStringExtra("PARAM_COURSE_NAME"))
    }

    @Test
    fun courseFilesRemoveAndMissingFile() {
        val files = openPhysics()
        assertEquals("Physics", files.supportActionBar!!.title)
        assertEquals(setOf("Notes", "Worksheet"), rows(files, R.id.recycler_view, R.id.tv_content_title).keys)

        // Opening a document whose file is there opens the PDF viewer; a file it can't read ("%PDF-1.4" alone) is
        // reported and the viewer returns to the list (PdfRenderer's native side doesn't run here, so no pages are shown).
        rows(files, R.id.recycler_view, R.id.tv_content_title).getValue("Notes").performClick()
        // The viewer opens with the document's title, then finishes at once and shows
        // error_loading, because the file is only a header.
        val viewer = AppDriver.follow(AppDriver.nextStarted(files)!!)
        assertEquals("Notes", viewer.title)
        assertTrue(viewer.isFinishing)
        assertEquals(app.getString(R.string.error_loading), ShadowToast.getTextOfLatestToast())

        // Remove, confirmed: the file and its record go.
        rows(files, R.id.recycler_view, R.id.tv_content_title).getValue("Notes").findViewById<View>(R.id.btn_content_action).performClick()
        AppDriver.settle(300)
        // The confirmation is the DialogFragment tagged DD, and its positive button performs the
        // removal.
        val confirm = files.supportFragmentManager.findFragmentByTag("DD") as DialogFragment
        (confirm.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(notes.exists())
        assertEquals(setOf("Worksheet"), rows(files, R.id.recycler_view, R.id.tv_content_title).keys)

        // A document whose file is gone: its record is dropped and the message shown.
        rows(files, R.id.recycler_view, R.id.tv_content_title).getValue("Worksheet").performClick()
        assertEquals(app.getString(R.string.file_missing_error), (snackbar(files) as TextView).text.toString())
        // Opening the missing file also drops its record, so Physics has no contents left.
        assertTrue(app.getOfflineManager().getContents("Physics").isEmpty())
    }

    /** A second of silence as a WAV file (8 kHz, 16-bit mono). */
    private fun wav(): ByteArray = ByteBuffer.allocate(44 + 16_000).order(ByteOrder.LITTLE_ENDIAN).apply {
        // The RIFF size is 36 + 16,000, which is the file length minus the 8-byte RIFF header (44
        // + 16,000 − 8). The fmt chunk length is 16, followed by format 1 (PCM) and 1 channel.
        put("RIFF".toByteArray()); putInt(36 + 16_000); put("WAVEfmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
        // 8,000 samples per second at 2 bytes each gives 16,000 bytes per second with a block
        // align of 2 and 16 bits per sample. So 16,000 data bytes are exactly one second, the 1000
        // ms duration asserted later, and the untouched zero bytes are silence.
        putInt(8000); putInt(16_000); putShort(2); putShort(16); put("data".toByteArray()); putInt(16_000)
    }.array()

    @Test
    fun downloadedVideoPlaysFromTheDownloadCache_oneWhoseLicenceNeedsRenewalIsRefused() {
        // Two videos of Maths: one kept in the download cache under its URI, as a download leaves it, and one with a DRM licence.
        val store = app.getOfflineManager()
        val lecture = "https://media.valmera.test/v/lecture-1"
        val file = File(app.cacheDir, "lecture.wav").apply { writeBytes(wav()) }
        // CacheWriter copies the local file into the download cache under the lecture URL as its
        // key, so a cached read of that URL finds the data there.
        CacheWriter(CacheDataSource(store.downloadCache, FileDataSource()),
            DataSpec.Builder().setUri(Uri.fromFile(file)).setKey(lecture).build(), null, null).cache()
        val cache = File(app.filesDir, "media_downloads").path
        val video = AppConstants.ContentType.VIDEO.value.toString()
        // Lecture 1 is saved with the lecture URL, the key the cache entry was written under.
        store.saveContent(Content("v1", "Lecture 1", null, cache, lecture, "video/mp4", false, 3, "0", "9", "Maths", 0, video, null, null))
        // Lecture 2 differs from Lecture 1 only in its URL and its two extra values, and the test
        // expects this one to be refused.
        store.saveContent(Content("v2", "Lecture 2", null, cache, "https://media.valmera.test/v/lecture-2", "video/mp4", false, 3,
            "0", "9", "Maths", 0, video, "licence-2", "asset-2"))

        val downloads = openDownloads()
        rows(downloads, R.id.rv_courses, R.id.tv_course_name).getValue("Maths").performClick()
        val files = AppDriver.follow(AppDriver.nextStarted(downloads)!!) as OfflineDownloadFilesActivity

        rows(files, R.id.recycler_view, R.id.tv_content_title).getValue("Lecture 1").performClick()
        val started = shadowOf(files).nextStartedActivityForResult
        // The player is started for a result, with request code 112.
        assertEquals(112, started.requestCode)
        val screen = AppDriver.follow(started.intent) as ExoPlayerActivity
        // The PlayerView sits two levels under the content view; these casts fail if that nesting
        // changes.
        val player = ((screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as PlayerView).player!!
        // The player knows the video's length once it has read the video from the cache.
        assertTrue(AppDriver.settle { player.duration == 1000L })
        assertNull(player.playerError)
        // The player is released and the screen finished by hand; its result is then RESULT_OK.
        player.release()
        screen.finish()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        rows(files, R.id.recycler_view, R.id.tv_content_title).getValue("Lecture 2").performClick()
        val refused = AppDriver.follow(AppDriver.nextStarted(files)!!)
        // The screen for the licensed video finishes at once with the drm_video_sync_required
        // toast.
        assertTrue(refused.isFinishing)
        assertEquals(app.getString(R.string.drm_video_sync_required), ShadowToast.getTextOfLatestToast())
    }
}
