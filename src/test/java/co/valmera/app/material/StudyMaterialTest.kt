/*
 * Covers the study material list in two hosts. A signed-in student sees it in
 * FreeResourcesActivity, and a tutor reaches MultilevelFolderDetailsActivity from a batch's
 * details. The tests act on rows through the MaterialKit helpers, then compare the list with what
 * AppDriver.backend holds for batches phy10 and bio9. The attachment helper finds an attachment by
 * id in a batch's resources and gives null when no id matches.
 */
package co.valmera.app.material

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.batch.BatchKit
import co.valmera.app.home.HomeKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.material.MaterialKit.addSheetRow
import co.valmera.app.material.MaterialKit.awaitRows
import co.valmera.app.material.MaterialKit.material
import co.valmera.app.material.MaterialKit.rowOption
import co.valmera.app.material.MaterialKit.rows
import co.valmera.app.material.MaterialKit.submitInput
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity
import co.valmera.app.ui.common.freeresources.multilevelFolderDetails.MultilevelFolderDetailsActivity
import co.valmera.app.ui.common.freeresources.studymaterial.newfolder.NewFolderActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import picker.PickerActivity
import java.io.File

/** Browsing study material (free, a batch's) and a tutor editing a batch's. */
@RunWith(RobolectricTestRunner::class)
class StudyMaterialTest {

    private fun attachment(code: String, id: Int) = AppDriver.backend.batchResources(code)["attachments"].asJsonArray
        .map { it.asJsonObject }.firstOrNull { it["id"].asInt == id }

    @Test
    fun studentBrowsesAndSearchesFreeMaterial_serverErrorShowsItsMessage() {
        HomeKit.signIn()
        val screen = AppDriver.launch(FreeResourcesActivity::class.java, Intent(app, FreeResourcesActivity::class.java))
        // awaitRows returns the rows after waiting, so this equality assert is what fails if they
        // never load.
        assertEquals(listOf("Periodic table.png", "Formula sheet.pdf"), screen.awaitRows(listOf("Periodic table.png", "Formula sheet.pdf")))
        // findViewById finds only the first options view; for a student it is hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.tvMaterialOptions)!!.visibility)

        // Without submitting, the query alone narrows the list to the one matching name.
        screen.findViewById<SearchView>(R.id.searchView)!!.setQuery("formula", false)
        assertEquals(listOf("Formula sheet.pdf"), screen.awaitRows(listOf("Formula sheet.pdf")))

        // A 500 queued for the next list GET is expected to show as a toast carrying the server's
        // message.
        AppDriver.backend.failNext("GET /v1/study-material", 500)
        screen.material().reloadMaterials()
        assertTrue(AppDriver.settle { ShadowToast.getTextOfLatestToast() == "The service is busy, please try again" })
    }

    @Test
    fun tutorRenamesAnAttachmentAddsALinkAndPicksFilesToUpload() {
        val details = BatchKit.openFromDrawer()
        details.findViewById<View>(R.id.tvStudyMaterial)!!.performClick()
        // The study material tap starts an intent that follow turns into the running host.
        val host = AppDriver.follow(AppDriver.nextStarted(details)!!) as MultilevelFolderDetailsActivity
        assertEquals(listOf("Chapter 1: Motion", "Syllabus.pdf"), host.awaitRows(listOf("Chapter 1: Motion", "Syllabus.pdf")))

        host.rowOption("Syllabus.pdf", R.id.option_edit)
        host.material().submitInput("Course plan")
        // Renaming keeps the extension: the typed name for attachment 61 is stored with .pdf
        // added, in both the backend and the list.
        assertTrue(AppDriver.settle { attachment("phy10", 61)!!["fileName"].asString == "Course plan.pdf" && "Course plan.pdf" in host.rows() })

        host.material().addSheetRow(app.getString(R.string.label_study_material_add_external_link))
        host.material().submitInput("https://notes.valmera.test/physics")
        // Submitting the link shows the external-link layout and stores the link as the batch's
        // batchStudyMaterialUrl.
        assertTrue(AppDriver.settle { host.findViewById<View>(R.id.layoutExternalLink)!!.visibility == View.VISIBLE })
        assertEquals("https://notes.valmera.test/physics",
            AppDriver.backend.batchResources("phy10")["studyMaterialUrl"].asJsonObject["batchStudyMaterialUrl"].asString)

        // "Upload image" opens the photo picker, "Upload document" the document picker
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        host.material().addSheetRow(app.getString(R.string.label_upload_image))
        // Image upload is checked through the started intent's EXTRA_KEY. Document upload uses the
        // for-result intent, and its answer is fed back below.
        assertEquals(PickerActivity.PHOTOS, AppDriver.nextStarted(host)!!.getStringExtra(PickerActivity.EXTRA_KEY))
        host.material().addSheetRow(app.getString(R.string.label_study_material_upload_document))
        val picker = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(PickerActivity.DOCS, picker.getStringExtra(PickerActivity.EXTRA_KEY))

        // The picked document is uploaded and added to the batch's top level
        val pdf = File(app.cacheDir, "kinematics.pdf").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        // The picker result carries the file URI in SELECTED_DOCS.
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("SELECTED_DOCS", arrayListOf(Uri.fromFile(pdf))))
        // The upload needs the longer wait. The bytes stored under the record's public_id must
        // then equal the file.
        assertTrue(AppDriver.settle(10000) { "kinematics.pdf" in host.rows() })
        val held = AppDriver.backend.batchResources("phy10")["attachments"].asJsonArray.map { it.asJsonObject }
            .single { it["fileName"].asString == "kinematics.pdf" }
        assertArrayEquals(pdf.readBytes(), AppDriver.backend.uploadedFile(held["public_id"].asString))
    }

    @Test
    fun tutorEditsAFolderAndItIsSavedInPlace() {
        val details = BatchKit.openFromDrawer(option = "Biology Class 9: batch details")
        details.findViewById<View>(R.id.tvStudyMaterial)!!.performClick()
        val host = AppDriver.follow(AppDriver.nextStarted(details)!!) as MultilevelFolderDetailsActivity
        host.awaitRows(listOf("Cells"))

        host.rowOption("Cells", R.id.option_edit)
        // Editing a folder starts NewFolderActivity for result, unlike the input dialog used to
        // rename attachments.
        val edit = shadowOf(host).nextStartedActivityForResult
        val screen = AppDriver.follow(edit.intent) as NewFolderActivity
        screen.findViewById<EditText>(R.id.etFolderName)!!.setText("Cells and tissues")
        // option_1 saves. The screen finishes, and the backend holds the renamed folder with its
        // Mechanics tag kept.
        shadowOf(screen).clickMenuItem(R.id.option_1)
        assertTrue(AppDriver.settle { screen.isFinishing })
        val folders = AppDriver.backend.batchResources("bio9")["folders"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("Cells and tissues"), folders.map { it["name"].asString })
        assertEquals("Mechanics", folders.single()["tags"].asJsonArray.single().asJsonObject["name"].asString)

        // The edit screen's result code and intent are handed back to the host, after which the
        // list shows the new name.
        shadowOf(host).receiveResult(edit.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        assertEquals(listOf("Cells and tissues"), host.awaitRows(listOf("Cells and tissues")))
    }
}
