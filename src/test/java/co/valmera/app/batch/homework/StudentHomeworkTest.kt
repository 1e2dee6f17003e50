/*
 * Drives the student's homework detail screen end to end under Robolectric, checking both what the
 * screen shows and what the test backend stores. The screen is reached either by tapping the card
 * on the home feed or through a HOMEWORK_DETAILS deeplink built by open. Files are attached by
 * answering the screen's picker intents with file URIs. A submission is then checked against the
 * backend's stored answers and uploaded bytes. Every wait goes through AppDriver.settle, either
 * directly or through waitFor, which keeps the value its finder last returned.
 */
package co.valmera.app.batch.homework

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.home.HomeKit
import co.valmera.app.home.HomeKit.takeStarted
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.student.batchdetails.homework.StudentHomeworkDetailActivity
import helpers.DeeplinkNavigator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A student opens a homework from its home card, adds files and submits; its checks; the parent's view. */
@RunWith(RobolectricTestRunner::class)
class StudentHomeworkTest {

    @Test
    fun studentOpensTheHomeworkCard_addsADocumentAndAnImage_submits() {
        HomeKit.signIn()
        val home = HomeKit.launchHome()
        // The card is matched by its exact text, so waitFor keeps retrying until the home feed has
        // loaded it.
        val card = waitFor { home.viewWithText("Homework: Newton's laws worksheet") }
        home.takeStarted()
        card.performClick()
        val screen = AppDriver.follow(AppDriver.nextStarted(home)!!) as StudentHomeworkDetailActivity
        // settle returns whether the condition came true, so assertTrue fails if the topic never
        // loads.
        assertTrue(AppDriver.settle { screen.text(R.id.tvTopic) == "Newton's laws worksheet" })
        // The three header texts are compared in order: tutor name, status, then attachment count.
        assertEquals(listOf("By Ravi Tutor", "Pending", "Attachments (1)"),
            listOf(R.id.tvTutorName, R.id.tvStatus, R.id.tvAttachmentsCount).map { screen.text(it) })

        // Both files are above 1 KB. The 10-byte files in the next test are what trigger the size
        // message.
        val pdf = file("answer.pdf", 2048)
        val png = file("page.png", 3000)
        screen.pick(R.id.ll_doc, "SELECTED_DOCS", pdf)
        // An image is not added directly. The screen first starts the doodling editor, and the !!
        // fails the test if no activity is started.
        val doodle = screen.pick(R.id.ll_image, "SELECTED_PHOTOS", png)!!
        assertEquals("com.xprep.library.doodling.DoodleActivity", doodle.component!!.className)
        // Returning the editor's own FILE_PATHS_LIST as EDITED_IMAGE_PATHS acts as an editor that
        // hands the images back unchanged.
        shadowOf(screen).receiveResult(doodle, Activity.RESULT_OK, Intent()
            .putParcelableArrayListExtra("EDITED_IMAGE_PATHS", doodle.getParcelableArrayListExtra("FILE_PATHS_LIST")))
        // Two answers: the PDF from the document pick and the PNG from the editor.
        assertEquals("Your answer (2)", screen.text(R.id.tvAnswersCount))

        screen.findViewById<View>(R.id.b_submit).performClick()
        // The dismiss button is looked for only on the latest dialog that is still showing, and it
        // appears once the submission finishes.
        val done = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.button(app.getString(R.string.dismiss)) }
        // The backend lists the image first and the PDF second, so answers[1] is the PDF whose
        // uploaded bytes are compared next.
        val answers = AppDriver.backend.homeworkSubmission(21, 101)!!.getAsJsonArray("answers").map { it.asJsonObject }
        assertEquals(listOf("page.png", "answer.pdf"), answers.map { it["fileName"].asString })
        assertArrayEquals(pdf.readBytes(), AppDriver.backend.uploadedFile(answers[1]["public_id"].asString))
        // Dismissing the dialog finishes the screen with RESULT_OK.
        done.performClick()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        // The batch's tutor sees the submission in the homework's detail.
        TutorHomeworkKit.signInTutor()
        // Signs in as the tutor, and openHomework waits for the student rows because waitForRows
        // defaults to true.
        val detail = TutorHomeworkKit.openHomework(21)
        with(TutorHomeworkKit) {
            // single fails if the student's row is missing or appears more than once.
            assertEquals("Submitted", rows(detail).single { it.text(R.id.tv_student_name) == "Asha Student" }.text(R.id.tv_hw_status))
        }
    }

    @Test
    fun missingIds_moreThan20Files_filesUnder1Kb_noFilesRefused_failedUploadOffersRetry() {
        HomeKit.signIn()
        // The deeplink carries no homework id, so the screen finishes at once and shows the
        // loading error toast.
        val bare = AppDriver.follow(DeeplinkNavigator.buildIntent(app, DeeplinkModel().apply { screen = "HOMEWORK_DETAILS" })!!)
        assertTrue(bare.isFinishing)
        assertEquals(app.getString(R.string.error_loading_homework_try_again), ShadowToast.getTextOfLatestToast())
        // Its end does not fail either.
        Robolectric.buildActivity(StudentHomeworkDetailActivity::class.java, bare.intent).setup().destroy()

        val crowded = open(22)
        // Twenty 10-byte files fill the limit, so the next tap on add only shows the 20-file
        // message.
        crowded.pick(R.id.ll_doc, "SELECTED_DOCS", *Array(20) { file("note$it.pdf", 10) })
        crowded.findViewById<View>(R.id.btnAddAttachment).performClick()
        assertEquals(app.getString(R.string.cant_add_more_than_20_file), ShadowToast.getTextOfLatestToast())
        // Submitting those files stops at the client's size check, because 10 bytes is below the 1
        // KB lower bound.
        crowded.findViewById<View>(R.id.b_submit).performClick()
        assertEquals(app.getString(R.string.file_should_be_1kb_40mb), ShadowToast.getTextOfLatestToast())

        // A submission without files is refused by the server, whose message the screen shows.
        val empty = open(22)
        empty.findViewById<View>(R.id.b_submit).performClick()
        // The refusal is not raised on the client: the toast text is the server's message, which
        // is why the check waits for it.
        assertTrue(AppDriver.settle { ShadowToast.getTextOfLatestToast() == "Add at least one file to your answer" })
        // After the refusal the submit button is enabled again, so the student can retry.
        assertTrue(empty.findViewById<View>(R.id.b_submit).isEnabled)

        val failing = open(22)
        val gone = file("gone.pdf", 2048)
        failing.pick(R.id.ll_doc, "SELECTED_DOCS", gone)
        // The file is deleted after being picked, so its upload fails and the retry dialog
        // appears.
        gone.delete()
        failing.findViewById<View>(R.id.b_submit).performClick()
        val retry = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.button(app.getString(R.string.try_again_caps)) }
        // rootView of the retry button is the dialog's decor view, and that is where the failure
        // text is searched.
        assertTrue(retry.rootView.viewWithText(app.getString(R.string.selected_files_failed_to_upload)) != null)
        // After the failure the submit button is enabled again.
        assertTrue(failing.findViewById<View>(R.id.b_submit).isEnabled)
    }

    @Test
    fun parentSeesTheChildsHomeworkReadOnly() {
        // Signed in with another account, the same homework is shown as a parent's read-only view.
        HomeKit.signIn("9876500002")
        val screen = open(22)
        assertEquals("Your child's answer (0)", screen.text(R.id.tvAnswersCount))
        assertTrue(screen.findViewById<View>(R.id.tvNotSubmitted).isShown)
        // None of the four editing or chat controls may be shown.
        for (id in listOf(R.id.btnAddAttachment, R.id.btnEditAnswers, R.id.btnChat, R.id.b_submit)) {
            assertFalse(screen.findViewById<View>(id).isShown)
        }
    }

    /** The homework as its card's deeplink opens it, once its details are shown. */
    private fun open(id: Int): StudentHomeworkDetailActivity {
        // paramOne carries the homework id as a string. paramTwo is fixed for every call.
        val model = DeeplinkModel().apply { screen = "HOMEWORK_DETAILS"; paramOne = "$id"; paramTwo = "11" }
        val screen = AppDriver.follow(DeeplinkNavigator.buildIntent(app, model)!!) as StudentHomeworkDetailActivity
        // A non-empty topic is taken as the sign that the details have loaded.
        assertTrue(AppDriver.settle { screen.text(R.id.tvTopic).isNotEmpty() })
        return screen
    }

    /** Taps an option of the attach sheet and answers the picker with [files]; returns what the screen starts next. */
    private fun StudentHomeworkDetailActivity.pick(option: Int, key: String, vararg files: File): Intent? {
        // Both permissions are granted up front, so the attach options can go straight to the
        // picker.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        findViewById<View>(R.id.btnAddAttachment).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(option).performClick()
        // The picker intent is taken from the started-for-result queue and answered with the
        // files' URIs under the given key.
        val picker = shadowOf(this).nextStartedActivityForResult.intent
        shadowOf(this).receiveResult(picker, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra(key, ArrayList(files.map { Uri.fromFile(it) })))
        // This is the next activity the screen starts after the answer: the editor for images, or
        // null when none is started.
        return shadowOf(this).nextStartedActivity
    }

    /**
     * The bytes count up and wrap through toByte. Only the size matters, plus known content for
     * the byte comparison after upload.
     */
    private fun file(name: String, size: Int) = File(app.cacheDir, name).apply { writeBytes(ByteArray(size) { it.toByte() }) }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.viewWithText(text: String) = window.decorView.viewWithText(text)

    private fun Dialog.button(text: String) = window!!.decorView.viewWithText(text)

    /**
     * A depth-first search in child order that returns the first TextView whose text matches
     * exactly. Buttons match too, since they are TextViews.
     */
    private fun View.viewWithText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).viewWithText(text) }
        else -> null
    }

    /**
     * found holds the finder's last result. If settle stops while it is still null, the !! throws.
     */
    private fun <T : Any> waitFor(find: () -> T?): T {
        var found: T? = null
        AppDriver.settle { found = find(); found != null }
        return found!!
    }
}
