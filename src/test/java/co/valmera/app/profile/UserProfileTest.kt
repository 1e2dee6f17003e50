/*
 * Opens a participant's profile the way a tutor does: sign in, tap the group-participants drawer
 * option, find Asha Student's row and tap it. row searches only the children that are laid out,
 * and it is re-run inside settle because the participant list fills in after the group screen
 * opens. The profile check then waits until the name, mobile, e-mail and organisation lines are
 * all visible at once, since these texts can appear at different moments.
 */
package co.valmera.app.profile

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.drawer.DrawerKit.TUTOR
import co.valmera.app.drawer.DrawerKit.landOnHome
import co.valmera.app.drawer.DrawerKit.signIn
import co.valmera.app.drawer.DrawerKit.tapOption
import co.valmera.app.ui.common.userprofile.UserProfileActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A user's profile, as a tutor opens a participant's from a group's participants. */
@RunWith(RobolectricTestRunner::class)
class UserProfileTest {

    @Test
    fun participantsProfileShowsTheirNameContactsAndOrganisation() {
        signIn(TUTOR)
        val home = landOnHome()
        tapOption(home, "Physics Class 10 doubts: participants")
        val group = AppDriver.follow(AppDriver.nextStarted(home)!!)
        val list = group.findViewById<RecyclerView>(R.id.rvParticipants)
        fun row() = (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.tvParticipantName).text == "Asha Student" }
        assertTrue(AppDriver.settle { row() != null })
        row()!!.performClick()

        val profile = AppDriver.follow(AppDriver.nextStarted(group)!!) as UserProfileActivity
        val details = listOf("Asha Student", "Mobile: 9876543210", "E-mail: asha.student@valmera.test", "Organisation: Valmera Academy")
        assertTrue(AppDriver.settle { AppDriver.visibleTexts(profile).containsAll(details) })
    }
}
