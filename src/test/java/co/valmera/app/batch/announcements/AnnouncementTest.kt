/*
 * Tests the tutor's announcement screens against the replacement backend. They cover the list
 * opened from the drawer, the preview's edit and delete menu, the compose screen's background send
 * with a file, and the preview's refusals. Each test starts signed in as the tutor. AppDriver
 * launches or follows the screens and settles the main looper between steps, and the checks read
 * both the screen and the backend's stored announcements.
 */
package co.valmera.app.batch.announcements

import android.app.Dialog
import android.content.Intent
import android.os.Message
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import co.valmera.app.AppDriver
import co.valmera.app.AppDriver.backend
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.drawer.DrawerKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.tutor.batchdetails.announcements.AnnouncementListActivity
import co.valmera.app.ui.tutor.batchdetails.announcements.sendservice.SendAnnouncementService
import co.valmera.app.ui.tutor.batchdetails.announcements.view.AnnouncementPreviewActivity
import co.valmera.app.ui.tutor.upgradepro.UpgradeProTutorFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** An announcement viewed, edited or deleted, and one sent in the background; and their checks. */
@RunWith(RobolectricTestRunner::class)
class AnnouncementTest {

    @Before
    fun signInTutor() = DrawerKit.signIn(DrawerKit.TUTOR)

    /** The tutor's drawer option of batch phy10, its list loaded. */
    private fun openList(): AnnouncementListActivity {
        val home = DrawerKit.landOnHome()
        DrawerKit.tapOption(home, "Physics Class 10: Announcements")
        val list = AppDriver.follow(AppDriver.nextStarted(home)!!) as AnnouncementListActivity
        // Waits for at least one title, so callers read a loaded list.
        AppDriver.settle { titles(list).isNotEmpty() }
        return list
    }

    private fun titles(list: AnnouncementListActivity): List<String> {
        // No adapter yet means no titles; the adapter's items are plain strings.
        val adapter = list.findViewById<ListView>(R.id.lvAnnouncements)!!.adapter ?: return emptyList()
        return (0 until adapter.count).map { adapter.getItem(it) as String }
    }

    /**
     * Launches the preview with the notice as its extra, plus the caller's extras, as a parent
     * screen would.
     */
    private fun preview(item: NoticeHistoryItem, extras: Intent.() -> Unit) = AppDriver.launch(AnnouncementPreviewActivity::class.java,
        Intent(app, AnnouncementPreviewActivity::class.java).putExtra("param_notice_item", item).apply(extras))

    private fun coursePreview() = preview(NoticeHistoryItem().apply {
        id = 5003; description = "New revision notes are up"; createdByUser = 301; isEditable = 1
    }) { putExtra("PARAM_IS_ONLINE_COURSE", true).putExtra("PARAM_COURSE_ID", 41) }

    /**
     * A phy10 notice, batch id 11, whose creator and batch owner are both ownerId, with the given
     * pro status and co-owner settings.
     */
    private fun batchPreview(ownerId: Int, proStatus: Int, settings: BatchCoownerSettings?) =
        preview(NoticeHistoryItem().apply { id = 5002; description = "Bring your lab coats on Monday"; createdByUser = ownerId }) {
            putExtra("PARAM_BATCH_CODE", "phy10").putExtra("PARAM_BATCH_ID", 11).putExtra("PARAM_BATCH_OWNER_ID", ownerId)
                .putExtra("PARAM_BATCH_OWNER_PRO_STATUS", proStatus).putExtra("param_coowner_settings", settings)
        }

    /** Taps a toolbar menu option (it must be shown). */
    private fun AnnouncementPreviewActivity.tapMenu(id: Int) {
        // The short settles let the menu inflate and the action's follow-up run;
        // performIdentifierAction returns false for an absent item, failing the assert.
        AppDriver.settle(200)
        assertTrue(findViewById<Toolbar>(co.valmera.cryst.R.id.toolbar)!!.menu.performIdentifierAction(id, 0))
        AppDriver.settle(200)
    }

    private fun Dialog?.positive() = (this as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    @Test
    fun tutorOpensAnAnnouncementFromTheDrawerAndDeletesIt() {
        val list = openList()
        list.findViewById<ListView>(R.id.lvAnnouncements)!!.performItemClick(null, 0, 0)
        val preview = AppDriver.follow(AppDriver.nextStarted(list)!!) as AnnouncementPreviewActivity
        // The preview must show the text of the first list item tapped.
        assertEquals(titles(list)[0], preview.tv_announcement_text.text.toString())

        preview.tapMenu(R.id.option_delete)
        preview.messageDialog.dialog.positive()
        AppDriver.settle { preview.isFinishing }
        // The finished preview must report 768, and the backend must no longer hold the deleted
        // id.
        assertEquals(768, shadowOf(preview).resultCode)
        assertTrue(backend.announcements().none { it["id"].asInt == preview.noticeItem.id })
    }

    @Test
    fun tutorEditsAnOnlineCourseAnnouncement() {
        val preview = coursePreview()
        preview.tapMenu(R.id.option_edit)
        preview.inputDialog.setInputText("Revision notes for chapter 4 are up")
        preview.inputDialog.dialog.positive()
        AppDriver.settle { preview.isFinishing }
        // An edit finishes with 767, and notice 5003 on the backend carries the new text.
        assertEquals(767, shadowOf(preview).resultCode)
        assertEquals("Revision notes for chapter 4 are up", backend.announcements().single { it["id"].asInt == 5003 }["description"].asString)
    }

    /** Writes [text] from the list's compose screen, with a file, and runs the background send. */
    private fun sendWithFile(list: AnnouncementListActivity, text: String) {
        list.findViewById<View>(R.id.btnNewAnnouncement)!!.performClick()
        val compose = AppDriver.follow(AppDriver.nextStarted(list)!!)
        compose.findViewById<EditText>(R.id.etMessage)!!.setText(text)
        compose.findViewById<View>(R.id.btnSend)!!.performClick()
        // Tapping send starts the service rather than sending inline; its intent is taken here and
        // run by hand below.
        val send = shadowOf(app).nextStartedService
        // The plain compose screen has no file picker: the file goes in as the picker's result would.
        val file = File(app.filesDir, "holiday.pdf").apply { writeText("Chapter 4 exercises") }
        send.getParcelableExtra<Message>(SendAnnouncementService.EXTRA_MESSAGE)!!.data.putStringArrayList("param_docs", arrayListOf(file.path))
        // Runs one start of the service with flags 0 and start id 1, as the system would deliver
        // it.
        Robolectric.buildService(SendAnnouncementService::class.java, send).create().startCommand(0, 1)
    }

    @Test
    fun tutorSendsAnAnnouncementWithAFileInTheBackground_aFailedUploadOrSendIsTold() {
        val list = openList()
        sendWithFile(list, "Holiday homework is attached")
        assertTrue(AppDriver.settle(10000) { "Holiday homework is attached" in titles(list) })
        val sent = backend.announcements().single { it["description"].asString == "Holiday homework is attached" }
        // The sent notice must belong to batch 11 and carry one attachment named after the file,
        // whose upload under its public_id holds the file's text.
        assertEquals(11, sent["batchId"].asInt)
        val attachment = sent["attachments"].asJsonArray.single().asJsonObject
        assertEquals("holiday.pdf", attachment["fileName"].asString)
        assertEquals("Chapter 4 exercises", String(backend.uploadedFile(attachment["public_id"].asString)!!))

        // The file's upload fails: nothing goes without it. The send itself fails: the tutor is told too.
        for (failing in listOf("POST /v1/uploads/signed-urls", "POST /v1/batches/11/announcements")) {
            // Clearing toasts first ensures the awaited toast comes from this pass.
            ShadowToast.reset()
            backend.failNext(failing, 503)
            sendWithFile(list, "Sports day moved")
            assertTrue(failing, AppDriver.settle(10000) { ShadowToast.getTextOfLatestToast() == app.getString(R.string.announce_send_failed) })
            assertTrue(backend.announcements().none { it["description"].asString == "Sports day moved" })
        }
    }

    @Test
    fun checks_emptyText_coOwnerWithoutPermission_proExpired() {
        val course = coursePreview()
        course.tapMenu(R.id.option_edit)
        course.inputDialog.setInputText("")
        course.inputDialog.dialog.positive()
        assertEquals(app.getString(R.string.empty_announcement_desc), ShadowToast.getTextOfLatestToast())

        // Creator and owner 999 with default co-owner settings: tapping delete must show the
        // faculty access error on screen.
        val coOwner = batchPreview(ownerId = 999, proStatus = 1, settings = BatchCoownerSettings())
        coOwner.tapMenu(R.id.option_delete)
        assertTrue(AppDriver.settle { app.getString(R.string.faculty_access_error) in AppDriver.visibleTexts(coOwner) })

        // Owner 301 at pro status 0 with no settings: opening alone must show the upgrade
        // fragment.
        val owner = batchPreview(ownerId = 301, proStatus = 0, settings = null)
        AppDriver.settle(200)
        assertNotNull(owner.supportFragmentManager.findFragmentByTag(UpgradeProTutorFragment.TAG))
    }
}
