/*
 * Exercises the batch-code dialog the home shows when the landing's extras carry
 * OPEN_BATCH_REQUEST. Private helpers find that dialog by its fragment tag, dig its EditText out
 * of the window's view tree and press its positive button. The first test checks that a prefilled
 * code files a join request on the fake backend and returns the pager to its first page. The
 * second checks that an empty submit is ignored, that a refused batch toasts its message, and that
 * an unknown code brings up a new dialog.
 */
package co.valmera.app.home

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.home.HomeKit.launchHome
import co.valmera.app.home.HomeKit.signIn
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialog
import co.valmera.app.ui.student.home.StudentHomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Joining a batch by a typed code, from a batch link's request (OPEN_BATCH_REQUEST) the landing passes on. */
@RunWith(RobolectricTestRunner::class)
class StudentHomeJoinBatchTest {

    private fun StudentHomeActivity.codeDialog() =
        supportFragmentManager.findFragmentByTag(CommonInputDialog.TAG) as CommonInputDialog?

    private fun CommonInputDialog.input(): EditText {
        // Depth-first: returns the view itself if it is an EditText, otherwise the first EditText
        // found among its children in order, or null for a leaf.
        fun find(view: View): EditText? = view as? EditText
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(dialog!!.window!!.decorView)!!
    }

    private fun CommonInputDialog.submit(code: String) {
        // Types the code, then presses the positive button as a user would.
        input().setText(code)
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun requested(code: String) = launchHome(Intent().putExtra("OPEN_BATCH_REQUEST", code))

    @Test
    fun typedCodeSendsAJoinRequestAndShowsTheHomeTab() {
        signIn()
        val home = requested("CHEM10")
        // Moves the pager to the second page first, so that finding item 0 after the join proves
        // the home switched back to its first tab.
        home.binding.viewPagerHome.currentItem = 1
        val dialog = home.codeDialog()!!
        assertEquals(app.getString(R.string.fragment_overview_id_tv_batch_code_text),
            dialog.dialog!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("CHEM10", dialog.input().text.toString())
        (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Looked up as chem10 although it was typed as CHEM10. The batch's join requests must
        // include id 101, the seeded student signed in above.
        assertTrue(AppDriver.settle { AppDriver.backend.batchWithCode("chem10")!!["joinRequests"].asJsonArray.any { it.asInt == 101 } })
        assertTrue(AppDriver.settle { home.binding.viewPagerHome.currentItem == 0 })
        assertFalse(home.isProgressShowing())
    }

    @Test
    fun emptyCodeIgnored_closedBatchShowsTheError_unknownCodeReopensTheDialog() {
        signIn()
        val home = requested("")
        val dialog = home.codeDialog()!!
        // An empty code neither closes the dialog nor starts the progress indicator.
        dialog.submit("")
        assertTrue(dialog.dialog!!.isShowing)
        assertFalse(home.isProgressShowing())

        // The backend refuses BIO9, and the home shows the refusal as this toast.
        dialog.submit("BIO9")
        assertTrue(AppDriver.settle { ShadowToast.getTextOfLatestToast() == "This batch is not accepting new students" })

        // A second home keeps the unknown-code case apart from the toast above.
        val again = requested("")
        val first = again.codeDialog()!!
        first.submit("XYZ1")
        // An unknown code must replace the dialog with a different instance (checked by identity
        // against the first), refilled with the code in lower case.
        assertTrue(AppDriver.settle { again.codeDialog().let { it != null && it !== first } })
        assertEquals("xyz1", again.codeDialog()!!.input().text.toString())
    }
}
