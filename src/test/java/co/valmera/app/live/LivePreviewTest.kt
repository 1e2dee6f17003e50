/*
 * Robolectric tests of the session preview a tutor reaches from the home drawer's live-class
 * option. openPreview can grant camera and microphone to the shadow application before signing in,
 * so the preview either starts with both permissions or has to ask for them. It builds the started
 * preview from the intent the drawer fired and keeps the controller in preview, so the @After step
 * can pause it. One test toggles camera and mic and checks the extras that Join hands to the live
 * screen. The other denies the permission request and checks that the screen closes with a toast.
 */
package co.valmera.app.live

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.view.View
import androidx.camera.core.CameraSelector
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.drawer.DrawerKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.ui.antmedia.ui.session.activities.SessionPreviewActivity
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A tutor opens a batch's live class from the drawer, checks camera and mic, and joins; then the permission check. */
@RunWith(RobolectricTestRunner::class)
class LivePreviewTest {

    /** The preview of Physics Class 10's live class, opened from the tutor drawer's option for that batch. */
    private fun openPreview(granted: Boolean): SessionPreviewActivity {
        // The grant has to come before the preview is built, because setup() runs the screen's
        // start-up. Without the grant the preview requests the permissions itself, and the denial
        // test depends on that.
        if (granted) shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        DrawerKit.signIn(DrawerKit.TUTOR)
        val home = DrawerKit.landOnHome()
        DrawerKit.tapOption(home, "Physics Class 10: live class")
        // nextStarted(home) returns the intent the drawer option fired, and the !! fails the test
        // if the tap started nothing. setup() takes the screen through create, start and resume
        // with that intent's extras.
        preview = Robolectric.buildActivity(SessionPreviewActivity::class.java, AppDriver.nextStarted(home)!!).setup()
        return preview.get()
    }

    private lateinit var preview: ActivityController<SessionPreviewActivity>

    /** Leaves the screen as the system does, which stops its microphone reader (a loop that never waits here). */
    @After
    fun leavePreview() {
        preview.pause()
    }

    @Test
    fun joinStartsTheClassWithThePreviewToggles() {
        val preview = openPreview(granted = true)
        assertEquals("Physics Class 10", preview.findViewById<android.widget.TextView>(R.id.tvTitle)!!.text.toString())
        // The default spinner selection is the front camera, which is why PARAM_CAMERA_TYPE is
        // expected to be LENS_FACING_FRONT below.
        assertEquals("Front camera", preview.findViewById<android.widget.Spinner>(R.id.spinnerCamera)!!.selectedItem)
        val videoOff = preview.findViewById<View>(R.id.includeTutorVideoDisabledLayout)!!
        // The first click turns video off and shows the disabled-video layout; the second click
        // turns it back on. The camera therefore joins on, and PARAM_VIDEO_TYPE is true.
        preview.findViewById<View>(R.id.btnCamera)!!.performClick()
        assertEquals(View.VISIBLE, videoOff.visibility)
        preview.findViewById<View>(R.id.btnCamera)!!.performClick()
        assertEquals(View.GONE, videoOff.visibility)
        // A single click leaves the mic off, so PARAM_MIC_TYPE is expected false.
        preview.findViewById<View>(R.id.btnMic)!!.performClick()

        preview.findViewById<View>(R.id.btnJoin)!!.performClick()
        // Join starts the live screen from the preview, and nextStarted(preview) reads the intent
        // it fired.
        val live = AppDriver.nextStarted(preview)!!
        assertEquals(LiveSessionActivity::class.java.name, live.component!!.className)
        assertEquals("11", live.getStringExtra("LIVE_SESSION_ID"))
        assertTrue(live.getBooleanExtra("PARAM_IS_TUTOR", false))
        // Each extra is read with a default opposite to the expected value, so a missing extra
        // fails the assertion instead of passing by default.
        assertEquals(true, live.getBooleanExtra("PARAM_VIDEO_TYPE", false))
        assertEquals(false, live.getBooleanExtra("PARAM_MIC_TYPE", true))
        assertEquals(CameraSelector.LENS_FACING_FRONT, live.getIntExtra("PARAM_CAMERA_TYPE", -1))
        assertEquals(false, live.getBooleanExtra("PARAM_IS_TRIAL_CLASS", true))
        // After launching the live screen, the preview finishes itself.
        assertTrue(preview.isFinishing)
    }

    @Test
    fun deniedCameraAndMicClosesThePreview() {
        val preview = openPreview(granted = false)
        // Without the grant, setting up the preview requested the permissions, and the shadow
        // keeps the last request.
        val request = shadowOf(preview).lastRequestedPermission
        // The answer below reuses the request's own code and permission list, so the screen's
        // result handler receives exactly what it asked for.
        assertEquals(1026, request.requestCode)
        // The result array is sized to the request, so every requested permission is answered with
        // a denial.
        preview.onRequestPermissionsResult(1026, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(preview.getString(R.string.camera_audio_permission_required), ShadowToast.getTextOfLatestToast())
        assertTrue(preview.isFinishing)
    }
}
