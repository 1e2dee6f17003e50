/*
 * Covers the profile-picture viewer and the add/edit-parent screen against AppDriver's backend.
 * editParent launches the screen with extras, and save fills the three inputs and taps save.
 * parentsOfStudent reads back the parent names from the user-details response. The tests add a
 * parent and then edit it, pick a parent from a contacts provider backed by the Contacts class
 * whose number the server refuses, and trigger each validation message one at a time. Results are
 * checked both on screen and through the backend's user lookup by mobile number.
 */
package co.valmera.app.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppDriver
import co.valmera.app.DeviceContacts
import co.valmera.app.R
import co.valmera.app.drawer.DrawerKit
import co.valmera.app.login.LoginKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.common.userprofile.ProfilePictureViewingActivity
import co.valmera.app.ui.common.userprofile.editparent.AddEditParentActivity
import co.valmera.app.utils.AppConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The profile picture, and a parent added or edited ( from the tutor's drawer, the parent picked from the contacts). */
@RunWith(RobolectricTestRunner::class)
class ProfileParentTest {

    private fun editParent(vararg extras: Pair<String, Any>) = AppDriver.launch(AddEditParentActivity::class.java,
        Intent(app, AddEditParentActivity::class.java).apply {
            // Only Int values get their own putExtra; every other value, including a Long, arrives
            // as its toString.
            extras.forEach { (key, value) -> if (value is Int) putExtra(key, value) else putExtra(key, value.toString()) }
        })

    /**
     * The email defaults to empty, which most calls leave as it is.
     */
    private fun AddEditParentActivity.save(name: String, mobile: String, email: String = "") {
        binding.nameInput.setText(name)
        binding.mobileInput.setText(mobile)
        binding.emailInput.setText(email)
        binding.saveButton.performClick()
    }

    /**
     * blockingGet waits for the request, and the chain of getAs calls throws if data, responseData
     * or parents is absent.
     */
    private fun parentsOfStudent(): List<String> = app.getDataManager().fetchUserDetails().blockingGet()
        .getAsJsonObject("data").getAsJsonObject("responseData").getAsJsonArray("parents")
        .map { it.asJsonObject.get("name").asString }

    @Test
    fun pictureLoadsOnlyWhenTheImageExtraIsSet() {
        // A full image URL is expected to start a load, and the empty string is expected not to.
        for ((image, loads) in listOf("${AppDriver.backend.baseUrl()}asha.png" to true, "" to false)) {
            val screen = AppDriver.launch(ProfilePictureViewingActivity::class.java,
                Intent(app, ProfilePictureViewingActivity::class.java)
                    .putExtra(ProfilePictureViewingActivity.USER_PROFILE_IMAGE, image)
                    .putExtra(ProfilePictureViewingActivity.USER_NAME, "Asha Student"))
            val picture = screen.findViewById<ImageView>(R.id.profileImage)!!
            // The view-target tag that Glide sets on the ImageView is taken as the sign that a
            // load was set up.
            assertEquals(loads, picture.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) != null)
        }
    }

    @Test
    fun parentIsAddedToTheStudentThenEdited() {
        LoginKit.signInStudent()
        // With only a student id the screen adds a parent, and the contacts button is shown.
        val add = editParent("EXTRA_STUDENT_ID" to 501)
        assertTrue(add.binding.contactsButton.isShown)
        add.save("Kiran Parent", "9876500077")
        assertTrue(AppDriver.settle { add.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        val parent = AppDriver.backend.userFor("9876500077")!!
        // The new user is looked up by mobile number, and its type must be the parent role value.
        assertEquals(AppConstants.UserRole.PARENT.value, parent.get("type").asInt)
        assertTrue("Kiran Parent" in parentsOfStudent())

        // Edit mode: the number comes in with the country code, which the screen strips.
        val edit = editParent("EXTRA_STUDENT_ID" to 501, "EXTRA_PARENT_ID" to parent.get("id").asInt,
            "EXTRA_USER_NAME" to "Kiran Parent", "EXTRA_USER_NUMBER" to "+91 98765 00077")
        assertEquals("9876500077", edit.binding.mobileInput.text.toString())
        // A ten-digit number that begins with the country's digits is kept whole.
        val local = editParent("EXTRA_STUDENT_ID" to 501, "EXTRA_PARENT_ID" to parent.get("id").asInt,
            "EXTRA_USER_NAME" to "Kiran Parent", "EXTRA_USER_NUMBER" to "9198765432")
        assertEquals("9198765432", local.binding.mobileInput.text.toString())
        // Saving in edit mode changes the name of the same user, still found by the unchanged
        // number.
        edit.save("Kiran Rao", "9876500077")
        assertTrue(AppDriver.settle { edit.isFinishing })
        assertEquals("Kiran Rao", AppDriver.backend.userFor("9876500077")!!.get("name").asString)
        assertTrue("Kiran Rao" in parentsOfStudent())
    }

    @Test
    fun parentPickedFromTheContacts_aRefusalShowsTheServersMessage() {
        // Registers the Contacts provider under the contacts authority and grants read access, so
        // the picker can query it with no permission prompt.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        DrawerKit.signIn(DrawerKit.TUTOR)
        val home = DrawerKit.landOnHome()
        app.getDataManager().fetchOrgSettings().blockingGet() // as the splash does
        DrawerKit.tapOption(home, "Edit a student's parent")
        val screen = AppDriver.follow(AppDriver.nextStarted(home)!!) as AddEditParentActivity
        screen.binding.contactsButton.performClick()
        val request = AppDriver.nextStarted(screen)!!
        val picker = AppDriver.follow(request)
        val list = picker.findViewById<RecyclerView>(R.id.recyclerView)!!
        // The two contacts load after the picker opens, so settle gets a longer bound here.
        assertTrue(AppDriver.settle(15000) { list.childCount == 2 })
        // One contact only: the second tap replaces the first.
        (0 until 2).forEach { (list.getChildAt(it) as CheckBox).performClick(); AppDriver.settle(100) }
        picker.findViewById<View>(R.id.doneButton)!!.performClick()
        assertTrue(AppDriver.settle { picker.isFinishing })
        // The picker runs as its own activity, so its result reaches the parent screen only
        // through this call.
        shadowOf(screen).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The contact's "+91 98765 00005" is filled in as the ten digits 9876500005.
        assertEquals(listOf("Nina Tutor", "9876500005"), listOf(screen.binding.nameInput.text.toString(), screen.binding.mobileInput.text.toString()))

        screen.binding.saveButton.performClick()
        // The server refuses Nina Tutor's number, and the screen shows its message and stays open.
        assertTrue(AppDriver.settle { "This mobile number or e-mail belongs to another user" in AppDriver.visibleTexts(screen) })
        assertFalse(screen.isFinishing)
    }

    @Test
    fun eachMistakeShowsItsMessage() {
        LoginKit.signInStudent()
        val store = app.getDataManager()
        // Setting saveUserInfoType to BOTH makes the e-mail required, which the empty-email case
        // below depends on.
        store.setOrganizationDetails(store.getOrganizationDetails()!!.apply { saveUserInfoType = AppConstants.ContactChannel.BOTH.value })
        val screen = editParent("EXTRA_STUDENT_ID" to 501)
        // Each case breaks one rule and keeps the other fields valid, so exactly one message is
        // expected for each save.
        listOf(
            Triple("", "9876500066", "k@valmera.test") to R.string.name_cant_be_empty,
            Triple("Kiran", "", "k@valmera.test") to R.string.mobile_no_cant_be_empty,
            Triple("Kiran", "9876500066", "") to R.string.email_id_cant_be_empty,
            Triple("Ki", "9876500066", "k@valmera.test") to R.string.name_should_be_at_least_3_char,
            Triple("Kiran", "12345", "k@valmera.test") to R.string.invalid_mobile_info,
            Triple("Kiran", "9876500066", "k@valmera") to R.string.invalid_error_info,
        ).forEach { (input, message) ->
            screen.save(input.first, input.second, input.third)
            AppDriver.settle(100)
            assertTrue(screen.getString(message), screen.getString(message) in AppDriver.visibleTexts(screen))
        }
        // After all six attempts the screen is still open, and no user exists for the number used.
        assertTrue(!screen.isFinishing && AppDriver.backend.userFor("9876500066") == null)
    }

    /** The device contacts: a tutor of the app, saved under the name of a parent-to-be. */
    class Contacts : DeviceContacts("Kiran Rao" to "+91 98765 00088", "Nina Tutor" to "+91 98765 00005")
}
