/*
 * Exercises FolderDetailActivity, opened through a FOLDER_DETAILS deeplink for folder 32. The
 * tests check its two attachment lists, follow the edit menu into NewFolderActivity and its tag
 * picker, upload a picked document and delete the folder. After each step the screen is compared
 * with what AppDriver.backend holds for batch chem10. openRevision signs in before building the
 * intent with DeeplinkNavigator, so the screen takes its id and name from the deeplink's two
 * params.
 */
package co.valmera.app.material

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.drawer.DrawerKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity
import co.valmera.app.ui.common.freeresources.studymaterial.folderdetail.FolderDetailActivity
import co.valmera.app.ui.common.freeresources.studymaterial.newfolder.NewFolderActivity
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import helpers.DeeplinkNavigator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** One folder's attachments (FOLDER_DETAILS), editing it in the folder screen, uploading to it, deleting it. */
@RunWith(RobolectricTestRunner::class)
class FolderDetailTest {

    private fun openRevision(): FolderDetailActivity {
        DrawerKit.signIn("9876500003")
        val model = DeeplinkModel().apply { screen = "FOLDER_DETAILS"; paramOne = "32"; paramTwo = "Revision" }
        return AppDriver.launch(FolderDetailActivity::class.java, DeeplinkNavigator.buildIntent(app, model))
    }

    /**
     * Reads the text of each row currently attached to the RecyclerView. It assumes each row view
     * is itself a TextView.
     */
    private fun Activity.names(listId: Int) = findViewById<RecyclerView>(listId)!!
        .let { list -> (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() } }

    @Test
    fun missingExtrasCloseTheScreen() {
        // Only PARAM_ID is supplied. setup runs the lifecycle, and the screen finishes itself with
        // the error-loading toast.
        val controller = Robolectric.buildActivity(FolderDetailActivity::class.java, Intent(app, FolderDetailActivity::class.java).putExtra("PARAM_ID", 32)).setup()
        assertTrue(controller.get().isFinishing)
        assertEquals(app.getString(R.string.error_loading), ShadowToast.getTextOfLatestToast())
        controller.destroy()
    }

    @Test
    fun tutorSeesTheFolderEditsItInTheFolderScreenAndDeletesIt() {
        val folder = openRevision()
        // The test waits on the media list, then reads the document list once without waiting.
        assertTrue(AppDriver.settle { folder.names(R.id.rvMediaAttachments) == listOf("Diagram.jpg") })
        assertEquals(listOf("Revision plan.pdf"), folder.names(R.id.rvDocumentAttachments))

        // Edit opens the folder screen as "update with tags"
        shadowOf(folder).clickMenuItem(R.id.option_edit)
        val edit = shadowOf(folder).nextStartedActivityForResult
        assertEquals(123, edit.requestCode)
        assertEquals(8, edit.intent.getIntExtra("PARAM_TYPE", -1))
        assertEquals(32, edit.intent.getIntExtra("PARAM_ID", -1))
        assertEquals("Revision", edit.intent.getStringExtra("PARAM_NAME"))

        // With no tags chosen the tags row loads the organisation's tags into the tag picker
        val newFolder = AppDriver.follow(edit.intent) as NewFolderActivity
        newFolder.findViewById<android.view.View>(R.id.layoutTags)!!.performClick()
        val picker = AppDriver.nextStarted(newFolder)!!
        assertEquals(SelectTagsActivity::class.java.name, picker.component!!.className)
        assertEquals(listOf("Mechanics", "Optics"), picker.getParcelableArrayListExtra<NameId>("param_selectable_list")!!.map { it.name })

        // Upload: the picked document is uploaded, then added to the folder
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        folder.findViewById<android.view.View>(R.id.btnAddAttachment)!!.performClick()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.tv_attach_doc)!!.performClick()
        // The file holds 2048 bytes of 0 to 255 repeated, written to the cache dir so the picker
        // result can point at it by file URI.
        val pdf = File(app.cacheDir, "optics-notes.pdf").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        // Answers the document-picker intent started by the attach-doc tap, returning the file's
        // URI in SELECTED_DOCS.
        shadowOf(folder).receiveResult(shadowOf(folder).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("SELECTED_DOCS", arrayListOf(Uri.fromFile(pdf))))
        // Uses a longer wait because the upload must finish before the row appears.
        assertTrue(AppDriver.settle(10000) { "optics-notes.pdf" in folder.names(R.id.rvDocumentAttachments) })
        // The backend record must belong to folder 32, and the bytes stored under its public_id
        // must match the file exactly.
        val held = AppDriver.backend.batchResources("chem10")["attachments"].asJsonArray.map { it.asJsonObject }
            .single { it["fileName"].asString == "optics-notes.pdf" }
        assertEquals(32, held["folderId"].asInt)
        assertArrayEquals(pdf.readBytes(), AppDriver.backend.uploadedFile(held["public_id"].asString))

        shadowOf(folder).clickMenuItem(R.id.option_delete)
        // Delete first shows a CommonMessageDialog, and its positive button confirms.
        AppDriver.settle { folder.supportFragmentManager.findFragmentByTag(CommonMessageDialog.TAG) != null }
        ((folder.supportFragmentManager.findFragmentByTag(CommonMessageDialog.TAG) as CommonMessageDialog).dialog as AlertDialog)
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming finishes the screen with RESULT_OK and leaves chem10 with no folders.
        assertTrue(AppDriver.settle { folder.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(folder).resultCode)
        assertTrue(AppDriver.backend.batchResources("chem10")["folders"].asJsonArray.isEmpty)
    }
}
