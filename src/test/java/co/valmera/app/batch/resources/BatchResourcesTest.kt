/*
 * Exercises a batch's resources list inside the batch details screen. Tutors open it from the
 * drawer; a student opens it through a batch link. Each change made through the row actions, the
 * add sheet and the dialog fragments is checked twice: in the list's titles and in the test
 * backend's stored resources. Results of screens started for a result are handed back with
 * shadowOf(...).receiveResult. Tests that switch on the org flag for video uploads switch it off
 * again in finally.
 */
package co.valmera.app.batch.resources

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.batch.BatchKit.CO_OWNER
import co.valmera.app.batch.BatchKit.loaded
import co.valmera.app.batch.BatchKit.openFromDrawer
import co.valmera.app.batch.BatchKit.resources
import co.valmera.app.batch.BatchKit.tapRow
import co.valmera.app.batch.BatchKit.tapText
import co.valmera.app.batch.BatchKit.titles
import co.valmera.app.data.model.base.NameId
import co.valmera.app.home.HomeKit
import co.valmera.app.home.HomeKit.takeStarted
import co.valmera.app.login.LoginKit.app
import co.valmera.app.settings.SettingsKit.snackbar
import co.valmera.app.ui.common.freeresources.multilevelFolderDetails.MultilevelFolderDetailsActivity
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialog
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.ui.student.batchdetails.BatchDetailsActivity
import co.valmera.app.ui.tutor.batchdetails.resources.ytcustom.YTPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sharedialog.ShareDialog

/** A batch's resources, opened from the tutor's drawer or by a student's batch link: edited, filtered, added, played; checks. */
@RunWith(RobolectricTestRunner::class)
class BatchResourcesTest {

    /**
     * Reads the batch's stored videos afresh on each call and returns null when no video has the
     * id, so deletes show up as null.
     */
    private fun video(id: Int) = AppDriver.backend.batchResources("phy10")["videos"].asJsonArray
        .map { it.asJsonObject }.firstOrNull { it["id"].asInt == id }

    /**
     * The rename and message dialogs are DialogFragments in the resources fragment's child
     * manager, found by their tags.
     */
    private fun BatchDetailsActivity.dialogFragment(tag: String) = resources().childFragmentManager.findFragmentByTag(tag)

    @Test
    fun tutorRenamesHidesAndDeletesVideos_filtersByTags() {
        val details = openFromDrawer()
        assertEquals("Physics Class 10", details.title)
        // The first three titles are checked in order.
        assertEquals(listOf("Chapter 1: Motion", "Friction", "Laws of motion"), details.titles().take(3))
        // A page holds 20 of the batch's 27 items; scrolling to the list's end loads the rest.
        assertEquals(20, details.titles().size)
        val scroll = details.findViewById<NestedScrollView>(R.id.scrollView)!!
        scroll.fullScroll(View.FOCUS_DOWN)
        // The window tells its scroll listeners when it draws its next frame, which Robolectric doesn't draw.
        ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged").apply { isAccessible = true }.invoke(scroll.viewTreeObserver)
        // The rest of the batch arrives, bringing the total to 27, with "Revision 1" last.
        assertTrue(AppDriver.settle { details.titles().size == 27 })
        assertEquals("Revision 1", details.titles().last())

        details.tapRow("Laws of motion", R.id.btnRename)
        AppDriver.settle { details.dialogFragment(CommonInputDialog.TAG) != null }
        // The fragment's dialog is an AlertDialog. Its first EditText is found by input.
        val rename = (details.dialogFragment(CommonInputDialog.TAG) as CommonInputDialog).dialog as AlertDialog
        input(rename).setText("Newton's laws")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Both the stored title and the list must show the new name.
        assertTrue(AppDriver.settle { video(51)!!["title"].asString == "Newton's laws" && "Newton's laws" in details.titles() })

        details.tapRow("Newton's laws", R.id.btnVisibility)
        AppDriver.settle { details.dialogFragment(CommonMessageDialog.TAG) != null }
        ((details.dialogFragment(CommonMessageDialog.TAG) as CommonMessageDialog).dialog as AlertDialog)
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the hide is confirmed the stored isHidden is 1, and the list still holds the other
        // videos.
        assertTrue(AppDriver.settle { video(51)!!["isHidden"].asInt == 1 && "Friction" in details.titles() })

        details.tapRow("Friction", R.id.btnDelete)
        // The delete is confirmed by tapping the dialog text that reads yes_delete.
        tapText(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(R.string.yes_delete))
        assertTrue(AppDriver.settle { video(52) == null && "Friction" !in details.titles() })

        details.findViewById<View>(R.id.llFilter)!!.performClick()
        val picker = AppDriver.nextStarted(details)!!
        assertEquals(SelectTagsActivity::class.java.name, picker.component!!.className)
        // The filter offers the batch's two tags, in this order.
        assertEquals(listOf("Mechanics", "Optics"), picker.getParcelableArrayListExtra<NameId>("param_selectable_list")!!.map { it.name })
        // Ticking Optics, which nothing of this batch carries, leaves the list empty.
        val tags = AppDriver.follow(picker)
        // Position 1 is the second tag offered, Optics.
        tags.findViewById<ListView>(R.id.lv_items)!!.setItemChecked(1, true)
        tags.findViewById<View>(R.id.btn_done)!!.performClick()
        // The tag screen's result code and intent are handed back to the details screen by hand.
        shadowOf(details).receiveResult(picker, shadowOf(tags).resultCode, shadowOf(tags).resultIntent)
        assertTrue(AppDriver.settle { details.titles().isEmpty() })
    }

    /**
     * The message of the last ShareDialog shown, or null if none has been shown.
     */
    private fun shareMessage() = ShadowDialog.getShownDialogs().filterIsInstance<ShareDialog>().lastOrNull()
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun tutorOpensAFolderOfTheResources_itsOwnContentIsListed() {
        val details = openFromDrawer()
        // The folder's content is not listed at the top level.
        assertFalse("Kinematics" in details.titles())
        details.tapRow("Chapter 1: Motion")
        val folder = AppDriver.follow(AppDriver.nextStarted(details)!!) as MultilevelFolderDetailsActivity
        assertEquals("Chapter 1: Motion", folder.title)
        assertTrue(AppDriver.settle { folder.titles() == listOf("Kinematics") })
    }

    @Test
    fun tutorSharesAVideoFromItsRow() {
        val details = openFromDrawer()
        // A hosted video's link names its own key, as a YouTube video's does.
        details.tapRow("Friction", R.id.btnShare)
        // The share text is the title, a newline, then the video's link.
        assertTrue(AppDriver.settle { shareMessage() == "Friction\nhttps://valmera.test/videos/v52" })
        ShadowDialog.getShownDialogs().filterIsInstance<ShareDialog>().last().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button starts a chooser. Its EXTRA_INTENT wraps the share intent, whose
        // text must equal the dialog's message.
        val chooser = AppDriver.nextStarted(details)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(shareMessage(), chooser.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun tutorOpensTheResourcesHelpVideo() {
        val details = openFromDrawer()
        assertTrue("How to add videos" in AppDriver.visibleTexts(details))
        details.findViewById<View>(R.id.llHelpVideoContainer)!!.performClick()
        // Tapping the help entry starts an intent whose data is the help video's URL.
        assertEquals("https://help.valmera.test/videos/resources", AppDriver.nextStarted(details)!!.dataString)
    }

    /** Adds a video through the add sheet's "New video" screen, its result handed back to the resources. */
    private fun addVideo(details: BatchDetailsActivity, title: String, link: String): Activity {
        // Returns the add screen whether it finished or stayed open with a snackbar. Its result is
        // handed back either way.
        details.findViewById<View>(R.id.addButton)!!.performClick()
        tapText(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(R.string.new_video))
        val started = AppDriver.nextStarted(details)!!
        val add = AppDriver.follow(started)
        add.findViewById<EditText>(R.id.etTitle)!!.setText(title)
        add.findViewById<EditText>(R.id.etLink)!!.setText(link)
        add.findViewById<View>(R.id.btnAdd)!!.performClick()
        // Waits until the screen either finishes or shows a snackbar error.
        AppDriver.settle { add.isFinishing || snackbar(add) != null }
        shadowOf(details).receiveResult(started, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        return add
    }

    @Test
    fun tutorAddsVideosByTheirLinks_andPlaysThem() {
        // Turns on video uploads for the organisation. It is reset to 0 in finally.
        AppDriver.backend.setOrgFlag("isBatchVideoUploadEnabled", 1)
        try {
            val details = openFromDrawer(option = "Chemistry Class 10: batch details")
            // A bare file name is neither a YouTube link nor a full video link, so it is refused
            // with this message.
            assertEquals("Please enter a YouTube link or the link of a video file", snackbar(addVideo(details, "Rates", "rates.mp4")))
            // A video file served by the test backend itself.
            val media = AppDriver.backend.baseUrl().trimEnd('/') + "/media/rates.mp4"
            addVideo(details, "Reaction rates", media)
            // The hosted video's key is given by the server, so only its form, v followed by
            // digits, can be checked.
            assertTrue(AppDriver.settle { shareMessage()?.matches(Regex("Reaction rates\nhttps://valmera.test/videos/v\\d+")) == true })
            addVideo(details, "Balancing equations", "https://www.youtube.com/watch?v=be-2024")
            // A YouTube link keeps its own video key in the share link.
            assertTrue(AppDriver.settle { shareMessage() == "Balancing equations\nhttps://valmera.test/videos/be-2024" })
            assertTrue(AppDriver.settle { details.titles().containsAll(listOf("Reaction rates", "Balancing equations")) })

            details.tapRow("Reaction rates")
            val hosted = AppDriver.follow(AppDriver.nextStarted(details)!!) as OnlineExoPlayerActivity
            // The hosted video plays from the link it was added with.
            val playing = hosted.findViewById<PlayerView>(R.id.playerView)!!.player!!.currentMediaItem!!
            assertEquals(media, playing.localConfiguration!!.uri.toString())

            details.tapRow("Balancing equations")
            val youtube = AppDriver.follow(AppDriver.nextStarted(details)!!) as YTPlayerActivity
            // The YouTube player's content view holds a WebView as its first child, which loads
            // the watch link.
            val page = youtube.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            assertEquals("https://www.youtube.com/watch?v=be-2024", shadowOf(page).lastLoadedUrl)
        } finally {
            AppDriver.backend.setOrgFlag("isBatchVideoUploadEnabled", 0)
        }
    }

    /**
     * A depth-first search for the dialog's first EditText.
     */
    private fun input(dialog: AlertDialog): EditText {
        fun find(view: View): EditText? = view as? EditText
            ?: (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(dialog.window!!.decorView)!!
    }

    @Test
    fun coOwnerWithoutTheResourceRightGetsTheAccessErrors() {
        AppDriver.backend.setOrgFlag("isBatchVideoUploadEnabled", 1)
        try {
            val details = openFromDrawer(CO_OWNER)
            // Deleting the last title is refused with the faculty access message.
            details.tapRow(details.titles().last(), R.id.btnDelete)
            assertTrue(AppDriver.settle { app.getString(R.string.faculty_access_error) in AppDriver.visibleTexts(details) })

            details.findViewById<View>(R.id.addButton)!!.performClick()
            tapText(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(R.string.new_video))
            // Adding a new video is refused with the owner access message.
            assertTrue(AppDriver.settle { app.getString(R.string.owner_access_error) in AppDriver.visibleTexts(details) })
        } finally {
            AppDriver.backend.setOrgFlag("isBatchVideoUploadEnabled", 0)
        }
    }

    @Test
    fun studentOpeningTheLinkOfTheirBatchLandsOnItsDetails() {
        HomeKit.signIn()
        // The home screen is opened on its batches tab with the batch code, as a batch link does.
        val home = HomeKit.launchHome(Intent().putExtra("PARAM_TAB_NAME", "SCREEN_BATCHES").putExtra("PARAM_BATCH_CODE", "phy10"))
        val started = mutableListOf<Intent>()
        // Each round's intents are added to started, so an intent seen in an earlier round is not
        // lost before the details screen's intent appears.
        AppDriver.settle { started += home.takeStarted(); started.any { it.component?.className == BatchDetailsActivity::class.java.name } }
        val details = loaded(AppDriver.follow(started.first { it.component?.className == BatchDetailsActivity::class.java.name }) as BatchDetailsActivity)
        assertEquals("Physics Class 10", details.title)
        assertTrue("Chapter 1: Motion" in details.titles())
        // A student's list shows the folder but not this video, and the tutor actions are hidden.
        assertFalse("Friction" in details.titles())
        assertFalse(details.findViewById<View>(R.id.llTutorActions)!!.isShown)
    }
}
