/*
 * Checks the static parsers of UserLoginDetails against hand-built JSON. login wraps user,
 * settings, organization and token keys in a data object and appends roleKeys, which carry the
 * fields of every role at once. As a result one payload serves each type code: 1 builds a student,
 * 2 a parent, 3 a tutor and 0 a guest. The tests cover which subclass each code builds and what
 * missing keys or an unknown code return. They also cover the signed-up flag that parseUserDetails
 * stores in the data manager as a side effect, which is why the tests run under Robolectric with
 * the application instance.
 */
package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.ValmeraApplication
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserLoginDetailsTest {

    private fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

    /**
     * Raw JSON members without braces, spliced into the data object; guestId is null here, and the
     * guest case below reads that as -1.
     */
    private val roleKeys = """"course":"Physics","institution":"IIT","studentId":7,"parents":[{"id":2,"name":"Pa"}],
        "parentId":9,"children":[{"studentId":7,"name":"Kid"}],"tutorId":4,"qualification":"MSc","experience":6,
        "premiumExpiry":1700000000000,"premiumStatus":1,"premiumType":"gold","guestId":null,"userCreatedDate":"2024-01-02""""

    /**
     * type is the role code, and extra replaces roleKeys, as in the guest case that passes only
     * guestId; refreshToken is null and tokenExpiryTime is a string.
     */
    private fun login(type: Int, extra: String = roleKeys) = json("""{"data":{"user":{"id":11,"name":"Asha","mobile":"9876543210","type":$type,"signedUp":1},
        "userSettings":{"emails":1,"notifications":0,"sms":1},"organization":{"isNotificationPanel":1,"isVoiceNotes":2},
        "token":"tok","refreshToken":null,"tokenExpiryTime":"3600",$extra}}""")

    @Test
    fun parseLoginDetails_buildsTheUserTypeOfTheRoleWithItsFields() {
        val student = UserLoginDetails.parseLoginDetails(login(1)) as StudentLoginDetails
        assertEquals("Asha", student.user.name)
        assertEquals("tok", student.token)
        assertNull(student.refreshToken)
        assertEquals(1, student.userSettings.sms)
        assertEquals("Physics", student.course)
        assertEquals(7, student.studentId)
        assertEquals("Pa", student.parents!![0].name)
        assertEquals("2024-01-02", student.userCreatedDate)

        val parent = UserLoginDetails.parseLoginDetails(login(2)) as ParentLoginDetails
        assertEquals(9, parent.parentId)
        assertEquals("Kid", parent.children!![0].name)

        val tutor = UserLoginDetails.parseLoginDetails(login(3)) as TutorLoginDetails
        assertEquals(4, tutor.tutorId)
        assertEquals(1700000000000L, tutor.premiumExpiry)
        assertEquals("gold", tutor.premiumType)

        val guest = UserLoginDetails.parseLoginDetails(login(0)) as GuestLoginDetails
        // A null guestId becomes -1, and the guest is built without user settings.
        assertEquals(-1, guest.guestId)
        assertNull(guest.userSettings)
        assertEquals(5, (UserLoginDetails.parseLoginDetails(login(0, """"guestId":5""")) as GuestLoginDetails).guestId)
    }

    @Test
    fun parseLoginDetails_rejectsMissingKeysAndUnknownRoles() {
        // No data key gives null, and so does a data object holding only user and token; type 9
        // matches no role and also gives null.
        assertNull(UserLoginDetails.parseLoginDetails(json("""{"status":1}""")))
        assertNull(UserLoginDetails.parseLoginDetails(json("""{"data":{"user":{"type":1},"token":"t"}}""")))
        assertNull(UserLoginDetails.parseLoginDetails(login(9)))
    }

    @Test
    fun parseUserDetails_readsTheNestedProfileAndStoresTheSignedUpFlag() {
        val dataManager = ValmeraApplication.instance.getDataManager()
        // Reset first so the assertion proves that parsing stored the flag from signedUp 1.
        dataManager.setSignedUp(false)
        // Here the fields sit under data.responseData, and acceptance and upgradeToPro become
        // permissionAcceptance and upgradeToProModel.
        val profile = json("""{"data":{"responseData":{"user":{"id":3,"type":3,"signedUp":1},"userSettings":{"emails":0},
            "acceptance":{},$roleKeys,"upgradeToPro":{"title":"Go pro"}}}}""")
        val tutor = UserLoginDetails.parseUserDetails(profile) as TutorLoginDetails
        assertTrue(dataManager.isSignedUp())
        assertEquals("MSc", tutor.qualification)
        assertNotNull(tutor.upgradeToProModel)
        assertNotNull(tutor.permissionAcceptance)

        // Without user settings only a guest is built, but the signed-up flag is stored first.
        val noSettings = """{"data":{"responseData":{"user":{"id":3,"type":%d,"signedUp":0},"guestId":8}}}"""
        // format fills in the type code: type 1 without settings gives null but still stores
        // signedUp 0, while type 0 gives a guest with guestId 8.
        assertNull(UserLoginDetails.parseUserDetails(json(noSettings.format(1))))
        assertFalse(dataManager.isSignedUp())
        assertEquals(8, (UserLoginDetails.parseUserDetails(json(noSettings.format(0))) as GuestLoginDetails).guestId)
        // Profile fields directly under data, with no responseData, give null.
        assertNull(UserLoginDetails.parseUserDetails(json("""{"data":{"user":{"type":1}}}""")))
    }

    @Test
    fun parseUserDetailsV2_needsTheTokenKeysButNoSettings() {
        // V2 reads the token keys directly under data and accepts null for tokenExpiryTime and
        // userCreatedDate.
        val v2 = json("""{"data":{"user":{"id":5,"type":2},"token":"a","refreshToken":"b","tokenExpiryTime":null,"parentId":4,"children":[],"userCreatedDate":null}}""")
        val parent = UserLoginDetails.parseUserDetailsV2(v2) as ParentLoginDetails
        assertEquals("b", parent.refreshToken)
        assertNull(parent.tokenExpiryTime)
        assertEquals(4, parent.parentId)
        assertNull(parent.userCreatedDate)
        // Without refreshToken and the role keys, the V2 parser gives null.
        assertNull(UserLoginDetails.parseUserDetailsV2(json("""{"data":{"user":{"type":2},"token":"a"}}""")))
    }

    @Test
    fun smallParsers_readTheirKeysAndCollapseFlags() {
        assertEquals(11, UserLoginDetails.parseUser(login(1)).id)
        // A data object without a user gives null, and a missing countryList does the same below.
        assertNull(UserLoginDetails.parseUser(json("""{"data":{}}""")))

        val countries = UserLoginDetails.parseCountryList(json("""{"data":{"countryList":[{"countryname":"India","countryISO":"91","courtryCode":"IN"}]}}"""))
        assertEquals("IN", countries[0].courtryCode)
        assertNull(UserLoginDetails.parseCountryList(json("""{"data":{}}""")))

        val organization = UserLoginDetails.parseLoginDetails(login(1)).organizationDetails
        // isNotificationPanel 1 reads as 1, but isVoiceNotes 2 reads as 0, so a value other than
        // 1, such as 2, does not count as enabled.
        assertEquals(1, UserLoginDetails.parseIsNotificationEnabled(organization))
        assertEquals(0, UserLoginDetails.parseIsVoiceNotesEnabled(organization))
        // The notification count follows the same rule: 1 stays 1 and 4 reads as 0.
        val details = UserLoginDetails().apply { notificationCount = 1 }
        assertEquals(1, UserLoginDetails.parseNotificationCount(details))
        details.notificationCount = 4
        assertEquals(0, UserLoginDetails.parseNotificationCount(details))
    }
}
