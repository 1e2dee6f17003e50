/*
 * Drives the notification screens as a signed-in tutor: CreateNotificationsActivity to compose and
 * edit, NotificationDetailActivity reached from the drawer's history list, and LandingActivity to
 * pick where a notification opens. Sending takes two steps: the compose screen finishes and starts
 * AttachmentUploadService, and runSender builds and runs that service so the backend record
 * appears. held looks up records by title in a backend whose data outlives each test, so every
 * test uses its own titles. Results of started screens are fed back through receiveResult, either
 * via answer or with the started screen's own result.
 */
package co.valmera.app.notifications

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.notifications.RecipientModel
import co.valmera.app.drawer.DrawerKit.TUTOR
import co.valmera.app.drawer.DrawerKit.landOnHome
import co.valmera.app.drawer.DrawerKit.signIn
import co.valmera.app.drawer.DrawerKit.tapOption
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.common.attachment.AttachmentUploadService
import co.valmera.app.ui.common.notifications.create.CreateNotificationsActivity
import co.valmera.app.ui.common.notifications.create.notificationRecipients.NotificationRecipientsActivity
import co.valmera.app.ui.common.notifications.details.NotificationDetailActivity
import co.valmera.app.ui.common.notifications.landing.LandingActivity
import co.valmera.app.ui.common.notifications.landing.LandingModel
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenu
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** A notification sent from the drawer, a scheduled one edited, one deleted, a landing screen chosen; checks. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    private fun Activity.tap(id: Int) = findViewById<View>(id)!!.performClick()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** The backend's notification with this title (the backend lives through all tests). */
    private fun held(title: String) = AppDriver.backend.notifications().singleOrNull { it["type"].asString == title }

    /** Runs the background sender the screen started, as the system would, until [done] holds. */
    private fun runSender(screen: Activity, done: () -> Boolean) {
        // The service is built from the exact intent the screen started, so it runs with the
        // screen's extras.
        val service = shadowOf(screen).nextStartedService!!
        assertEquals(AttachmentUploadService::class.java.name, service.component!!.className)
        // create, then startCommand(0, 1), runs one start of the service with flags 0 and start id
        // 1.
        Robolectric.buildService(AttachmentUploadService::class.java, service).create().startCommand(0, 1)
        assertTrue(AppDriver.settle(done = done))
    }

    /** Hands [result] of the screen [from] started back to it. */
    private fun answer(from: Activity, code: Int, result: Intent?) {
        // Pairs the result with the next intent the screen started, so answer must come right
        // after the tap that started that screen.
        shadowOf(from).receiveResult(AppDriver.nextStarted(from)!!, code, result)
    }

    /** A notification of the signed-in tutor, stored as the compose screen would send it. */
    private fun stored(title: String, scheduledAt: String, sendSms: Int) {
        // Goes through the app's data manager and blocks until the create call completes, so the
        // history list can show the record. The delete test stores an empty scheduledAt.
        app.getDataManager().createNotification(JsonObject().apply {
            addProperty("notificationType", title)
            addProperty("notificationText", "Pay by Friday")
            addProperty("recipients", "1 Batch(s)")
            add("batchIdArr", JsonArray().apply { add(11) })
            addProperty("deeplinkForEdit", """{"name":"Home","value":"SCREEN_HOME"}""")
            addProperty("scheduledAt", scheduledAt)
            addProperty("sendSMS", sendSms)
        }).blockingGet()
    }

    private fun openFromHistory(title: String): NotificationDetailActivity {
        val home = landOnHome()
        tapOption(home, "Notifications")
        val history = AppDriver.follow(AppDriver.nextStarted(home)!!)
        val list = history.findViewById<ListView>(R.id.lvNotifications)!!
        // Waits until the adapter has any rows, then picks the one row whose item text starts with
        // the title. Zero or several matches fail the test.
        assertTrue(AppDriver.settle { (list.adapter?.count ?: 0) > 0 })
        val position = (0 until list.adapter.count).single { list.adapter.getItem(it).toString().startsWith(title) }
        list.performItemClick(null, position, 0)
        // The tapped row starts the detail screen, which follow runs and returns.
        return AppDriver.follow(AppDriver.nextStarted(history)!!) as NotificationDetailActivity
    }

    @Test
    fun tutorSendsANotificationFromTheDrawer() {
        signIn(TUTOR)
        val home = landOnHome()
        tapOption(home, "Send a notification")
        // The icon's upload-type sheet open when a rotation rebuilds the screen: the sheet closes, to be opened again.
        val rotated = AppDriver.follow(AppDriver.nextStarted(home)!!) as CreateNotificationsActivity
        rotated.tap(R.id.llIconPicker)
        AppDriver.settle { rotated.supportFragmentManager.findFragmentByTag("Select Upload Type") != null }
        val screen = AppDriver.recreate(rotated)
        assertTrue(AppDriver.settle { screen.supportFragmentManager.findFragmentByTag("Select Upload Type") == null })

        // Each Send tap is made with one more field filled, so its toast names the next failing
        // check: recipients, then a title of at least three characters, then the landing screen,
        // then the schedule time.
        screen.tap(R.id.btnSend)
        assertEquals(app.getString(R.string.select_atleast_one_recipient), toast())
        screen.tap(R.id.llRecipients)
        assertEquals(NotificationRecipientsActivity::class.java.name, shadowOf(screen).peekNextStartedActivity().component!!.className)
        val batch = RecipientModel().apply { value = 11; name = "Physics Class 10"; isSelected = true }
        // The picked batch comes back as a RecipientModel list in PARAM_SELECTED_BATCHES_ARRAY.
        // The screen then shows the count, 1, followed by the batch_s label.
        answer(screen, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("PARAM_SELECTED_BATCHES_ARRAY", arrayListOf(batch)))
        assertTrue(AppDriver.settle { AppDriver.visibleTexts(screen).contains("1 " + app.getString(R.string.batch_s)) })

        screen.findViewById<EditText>(R.id.etTitle)!!.setText("Hi")
        screen.tap(R.id.btnSend)
        assertEquals(app.getString(R.string.enter_title_min_3_char), toast())
        screen.findViewById<EditText>(R.id.etTitle)!!.setText("Exam on Monday")
        screen.findViewById<EditText>(R.id.etMessage)!!.setText("Bring your calculators")
        screen.tap(R.id.btnSend)
        assertEquals(app.getString(R.string.select_landing_screen), toast())

        screen.tap(R.id.llLandingScreen)
        val landingIntent = AppDriver.nextStarted(screen)!!
        val landing = AppDriver.follow(landingIntent) as LandingActivity
        assertTrue(AppDriver.settle { AppDriver.visibleTexts(landing).contains("Home") })
        landing.tap(R.id.btnDone)
        // LandingActivity's result code and intent are passed to the compose screen by hand, after
        // which the chosen name Home shows.
        shadowOf(screen).receiveResult(landingIntent, shadowOf(landing).resultCode, shadowOf(landing).resultIntent)
        assertEquals("Home", screen.findViewById<TextView>(R.id.tvLandingScreen)!!.text.toString())

        // Scheduling for the time the switch shows (now) is already in the past by the time Send is tapped
        screen.findViewById<android.widget.CompoundButton>(R.id.swSchedule)!!.isChecked = true
        screen.tap(R.id.btnSend)
        assertEquals(app.getString(R.string.notification_time_should_after_current_time), toast())
        screen.findViewById<android.widget.CompoundButton>(R.id.swSchedule)!!.isChecked = false

        // Leaving the recipients screen without choosing keeps the recipients chosen before
        screen.tap(R.id.llRecipients)
        // Because the earlier batch is kept, the following Send passes validation.
        answer(screen, Activity.RESULT_CANCELED, null)
        screen.tap(R.id.btnSend)
        // Send finishes the screen at once. The backend record appears only after runSender runs
        // the started service.
        assertTrue(screen.isFinishing)
        runSender(screen) { held("Exam on Monday") != null }
        val sent = held("Exam on Monday")!!
        assertEquals("Exam on Monday", sent["type"].asString)
        assertEquals("Bring your calculators", sent["message"].asString)
        assertEquals(11, sent["batchIdArr"].asJsonArray.single().asInt)
        // An unscheduled send stores an empty scheduledAt.
        assertEquals("", sent["scheduledAt"].asString)
        assertTrue(sent["deeplinkForEdit"].asString.contains("SCREEN_HOME"))
    }

    @Test
    fun linkFillsTheComposeScreen() {
        signIn(TUTOR)
        // Encoding keeps the image URL's slashes inside a single path segment.
        val link = Uri.parse("https://app.valmera.co/notification/create/Results/Out%20today/" + Uri.encode("https://img.valmera.co/results.png"))
        val screen = AppDriver.launch(CreateNotificationsActivity::class.java, Intent(Intent.ACTION_VIEW, link))
        assertEquals("Out today", screen.findViewById<EditText>(R.id.etMessage)!!.text.toString())
        // The banner is the fifth segment, not the message
        assertEquals("results.png", screen.findViewById<TextView>(R.id.tvImageName)!!.text.toString())
    }

    @Test
    fun tutorEditsAScheduledNotification() {
        signIn(TUTOR)
        // Takes now cut to the whole minute plus 2880 minutes, formatted in UTC with zero
        // milliseconds. A run at 10:15:42.300 gives two days later at 10:15:00.000Z, the exact
        // string checked after the edit.
        val inTwoDays = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format((System.currentTimeMillis() / 60000 + 2 * 24 * 60) * 60000)
        stored("Fees due", inTwoDays, 1)
        val detail = openFromHistory("Fees due")
        // A future scheduledAt shows the scheduled label. The empty one stored in the delete test
        // shows the sent label instead.
        assertTrue(AppDriver.visibleTexts(detail).contains(app.getString(R.string.scheduled_notifications)))

        shadowOf(detail).clickMenuItem(R.id.option_edit)
        val editIntent = AppDriver.nextStarted(detail)!!
        val screen = AppDriver.follow(editIntent) as CreateNotificationsActivity
        assertEquals("Fees due", screen.findViewById<EditText>(R.id.etTitle)!!.text.toString())
        screen.tap(R.id.llRecipients)
        // Recipients of an existing notification can't be changed; tapping them only shows a
        // toast.
        assertEquals(app.getString(R.string.you_cant_edit_this), toast())

        screen.findViewById<EditText>(R.id.etMessage)!!.setText("Pay by Saturday")
        screen.tap(R.id.btnSend)
        runSender(screen) { held("Fees due")!!["message"].asString == "Pay by Saturday" }
        val edited = held("Fees due")!!
        // The edit keeps the stored time string unchanged, character for character.
        assertEquals(inTwoDays, edited["scheduledAt"].asString)
        // The notification's SMS choice stays on although the tutor's SMS setting is off
        assertEquals(1, edited["sendSMS"].asInt)
        // The compose screen's result code is fed back with no intent, and the detail screen then
        // finishes with RESULT_OK.
        shadowOf(detail).receiveResult(editIntent, shadowOf(screen).resultCode, null)
        assertTrue(detail.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
    }

    @Test
    fun tutorDeletesASentNotification() {
        signIn(TUTOR)
        stored("Holiday on Friday", "", 0)
        val detail = openFromHistory("Holiday on Friday")
        assertTrue(AppDriver.visibleTexts(detail).contains(app.getString(R.string.sent_notifications)))
        // Builds a fresh menu and runs the activity's onCreateOptionsMenu on it to read the edit
        // item's visibility, which is hidden for a sent notification.
        assertFalse(RoboMenu(detail).also { detail.onCreateOptionsMenu(it) }.findItem(R.id.option_edit).isVisible)
        // The intent is kept so that a second detail screen can later be opened on the already
        // deleted record.
        val data = detail.intent

        shadowOf(detail).clickMenuItem(R.id.option_delete)
        assertTrue(AppDriver.settle { detail.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        assertEquals(null, held("Holiday on Friday"))

        // The same notification, deleted already, from a screen still showing it
        val stale = AppDriver.launch(NotificationDetailActivity::class.java, data)
        shadowOf(stale).clickMenuItem(R.id.option_delete)
        // Deleting a record that is gone shows the can't-delete text and leaves the screen open.
        assertTrue(AppDriver.settle { AppDriver.visibleTexts(stale).contains(app.getString(R.string.cant_delete_this_notification)) })
        assertFalse(stale.isFinishing)
    }

    @Test
    fun landingScreenIsRestoredOrTypedAsAUrl() {
        signIn(TUTOR)
        // A landing screen chosen before (Chemistry, Tests) comes back with the same params
        val chosen = LandingModel().apply {
            name = "Batch details"; value = "SCREEN_BATCH_DETAILS"
            paramOne = NameId().apply { id = 12; name = "Chemistry Class 10" }
            paramTwo = NameId().apply { id = 2; name = "Tests" }
        }
        // A LandingModel passed in param_landing_model reopens with its two NameId params selected
        // and returns them unchanged on Done.
        val restored = AppDriver.launch(LandingActivity::class.java,
            Intent(app, LandingActivity::class.java).putExtra("param_landing_model", chosen))
        assertTrue(AppDriver.settle { AppDriver.visibleTexts(restored).contains("Chemistry Class 10") })
        restored.tap(R.id.btnDone)
        val result = shadowOf(restored).resultIntent.getParcelableExtra<LandingModel>("param_landing_model")!!
        assertEquals(12, result.paramOne!!.id)
        assertEquals(2, result.paramTwo!!.id)

        val landing = AppDriver.launch(LandingActivity::class.java)
        val screens = landing.findViewById<LinearLayout>(R.id.llLandingScreens)!!
        // Three landing options load. The third, at index 2, holds the URL field, and Done stays
        // disabled until that field holds a valid URL.
        assertTrue(AppDriver.settle { screens.childCount == 3 })
        screens.getChildAt(2).findViewById<View>(R.id.rlScreenName).performClick()
        val done = landing.findViewById<View>(R.id.btnDone)!!
        assertFalse(done.isEnabled)
        val url = screens.getChildAt(2).findViewById<EditText>(R.id.et_url)
        url.setText("not a url")
        // Invalid text shows tv_invalid_url and keeps Done disabled.
        assertTrue(screens.getChildAt(2).findViewById<View>(R.id.tv_invalid_url).isShown)
        assertFalse(done.isEnabled)
        url.setText("https://valmera.co/fees")
        assertTrue(done.isEnabled)
        // Another screen chosen, then the URL screen again: the URL typed still goes back.
        screens.getChildAt(0).findViewById<View>(R.id.rlScreenName).performClick()
        screens.getChildAt(2).findViewById<View>(R.id.rlScreenName).performClick()
        assertTrue(done.isEnabled)
        done.performClick()
        val typed = shadowOf(landing).resultIntent
        assertEquals("https://valmera.co/fees", typed.getParcelableExtra<LandingModel>("param_landing_model")!!.paramOne!!.name)
        // The result also carries TOTAL_NOTIFICATION_COUNT, expected to equal the number of
        // records the backend holds across all tests run so far.
        assertEquals(AppDriver.backend.notifications().size, typed.getIntExtra("TOTAL_NOTIFICATION_COUNT", -1))
    }
}
