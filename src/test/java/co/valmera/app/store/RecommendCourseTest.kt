/*
 * Drives the tutor's recommend-a-course flow under Robolectric and checks the result.
 * openRecommend signs in as the tutor, taps the drawer option and opens the screen it starts.
 * chooseFirstRecipient runs the recipients picker and feeds its result back by hand. recommend
 * presses the button and reads the latest toast. One test checks the request that the backend fake
 * records. The other walks each validation message in order, then a failed request, comparing the
 * fake's count from before the attempts with its count after them.
 */
package co.valmera.app.store

import android.app.Activity
import android.widget.EditText
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.drawer.DrawerKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.store.StoreKit.tap
import co.valmera.app.ui.common.videostore.recommendCourse.RecommendCourseActivity
import co.valmera.app.ui.common.videostore.recommendCourse.selectReceipt.RecommendReceiptActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A tutor recommends a store course to chosen students, from the drawer. */
@RunWith(RobolectricTestRunner::class)
class RecommendCourseTest {

    private fun openRecommend(): RecommendCourseActivity {
        DrawerKit.signIn(DrawerKit.TUTOR)
        val home = DrawerKit.landOnHome()
        DrawerKit.tapOption(home, "Recommend a course")
        // nextStarted must find a started intent, so a drawer option that starts nothing fails
        // here with a NullPointerException rather than in a later step.
        return StoreKit.open(AppDriver.nextStarted(home)!!)
    }

    /** Picks the first offered student on the recipients screen and hands the choice back. */
    private fun chooseFirstRecipient(screen: RecommendCourseActivity) {
        screen.findViewById<android.view.View>(R.id.tvRecipients)!!.performClick()
        // The picker is started for a result, so it is taken from the for-result queue; its intent
        // is the key that receiveResult matches at the end of this method.
        val pick = shadowOf(screen).nextStartedActivityForResult
        val picker = AppDriver.follow(pick.intent) as RecommendReceiptActivity
        // Waits until the list holds at least one row, because checking item 0 of a list that has
        // not loaded would select nothing.
        AppDriver.settle { picker.list.count > 0 }
        picker.list.setItemChecked(0, true)
        tap(picker.window.decorView, app.getString(R.string.done_selecting))
        // Robolectric does not deliver the picker's result by itself; passing the picker's result
        // code and intent back under the same intent lets the recommend screen see the chosen
        // student.
        shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    private fun Activity.field(id: Int) = findViewById<EditText>(id)!!

    private fun Activity.recommend(): String? {
        findViewById<android.view.View>(R.id.btnRecommend)!!.performClick()
        // The latest toast may come from an earlier action if this click shows none, and it is
        // null if no toast has shown yet.
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun recommendsTheCourseToTheChosenStudent() {
        val screen = openRecommend()
        chooseFirstRecipient(screen)
        screen.field(R.id.etTitle).setText("Try this course")
        screen.field(R.id.etMessage).setText("It covers the whole syllabus")
        screen.recommend()
        // The screen finishes after a successful send, so waiting on isFinishing waits for the
        // request to complete.
        AppDriver.settle { screen.isFinishing }

        // last() takes the newest recorded recommendation; the only recipient is the first one the
        // picker offered, which the assertions expect to be user 101.
        val sent = AppDriver.backend.recommendations().last()
        assertEquals(41, sent.get("courseId").asInt)
        assertEquals(listOf(101), sent.getAsJsonArray("userIds").map { it.asInt })
        assertEquals("Try this course", sent.get("title").asString)
        assertEquals("It covers the whole syllabus", sent.get("message").asString)
    }

    @Test
    fun missingRecipientTitleOrText_longText_andServerErrorShowTheirMessages() {
        val screen = openRecommend()
        // The count before any attempt; the failed send below must leave it unchanged.
        val sent = AppDriver.backend.recommendations().size
        // The checks come in a fixed order: recipients, then title, then text. Each step fills
        // only one gap, so the next message shows.
        assertEquals(app.getString(R.string.please_select_atleast_one_recipient), screen.recommend())
        chooseFirstRecipient(screen)
        assertEquals(app.getString(R.string.please_input_title), screen.recommend())
        screen.field(R.id.etTitle).setText("Try this course")
        assertEquals(app.getString(R.string.please_input_text), screen.recommend())
        // A 201-character text raises the limit message as soon as it is set, without pressing the
        // button.
        screen.field(R.id.etMessage).setText("x".repeat(201))
        assertEquals(app.getString(R.string.max_char_limit_reached), ShadowToast.getTextOfLatestToast())

        // Only the next call to this path answers 503.
        AppDriver.backend.failNext("POST /v1/store/courses/41/recommend", 503)
        screen.recommend()
        AppDriver.settle { screen.isFinishing }
        assertEquals("The service is busy, please try again", ShadowToast.getTextOfLatestToast())
        // The screen finishes even on a server error, after showing the service's message as a
        // toast.
        assertTrue(screen.isFinishing)
        assertEquals(sent, AppDriver.backend.recommendations().size)
    }
}
