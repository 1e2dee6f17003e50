/*
 * Checks the bottom tabs and the course card as the backend serves them when the landing opens the
 * home, and how the home behaves when the backend is down. The tabs must come back as three titled
 * menu items backed by the pager adapter's fragments. The new-dot check walks the bottom
 * navigation's item views for a child whose class is exactly View. The dismissal test signs in the
 * second seeded student, so dismissing that student's card leaves the default student's card in
 * place.
 */
package co.valmera.app.home

import android.view.View
import android.view.ViewGroup
import co.valmera.app.AppDriver
import co.valmera.app.home.HomeKit.KIRAN
import co.valmera.app.home.HomeKit.launchHome
import co.valmera.app.home.HomeKit.signIn
import co.valmera.app.home.HomeKit.tabTitles
import co.valmera.app.login.LoginKit.backendDown
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.dynamicStore.DynamicStoreFragment
import co.valmera.app.ui.common.dynamiccard.DynamicCardsFragment
import co.valmera.app.ui.student.home.batcheslist.BatchesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The student home's tabs (the "new" dot on its tab) and its course card, as the login landing opens the home. */
@RunWith(RobolectricTestRunner::class)
class StudentHomeTabsTest {

    @Test
    fun homeShowsTheBackendsTabsAndCourseCard_storeTabLogsTheFunnelEvent() {
        signIn()
        val home = launchHome()
        assertEquals(listOf("Home", "Batches", "Store"), home.tabTitles())
        assertEquals(listOf(DynamicCardsFragment::class, BatchesFragment::class, DynamicStoreFragment::class),
            (0 until 3).map { home.pagerAdapter.getItem(it)::class })
        // The "new" dot (a plain view) sits on the tab the server marked: Batches.
        val items = home.binding.bottomView.getChildAt(0) as ViewGroup
        assertEquals(listOf(false, true, false), (0 until 3).map { tab ->
            (items.getChildAt(tab) as ViewGroup).let { item -> (0 until item.childCount).any { item.getChildAt(it).javaClass == View::class.java } }
        })
        val card = home.binding.layoutStickyCard
        assertTrue(card.clStickyCard.isShown)
        assertEquals(listOf("Class 10 Maths Crash Course", "10% off with SAVE10", "Buy now"),
            listOf(card.tvTitle, card.tvEmblem, card.tvBuyNow).map { it.text.toString() })

        // Tab items have ids equal to their index. Tapping id 2 must also move the pager to page
        // 2.
        home.binding.bottomView.findViewById<View>(2)!!.performClick()
        assertEquals(2, home.binding.viewPagerHome.currentItem)
        // Polled, because the event reaches the backend after the tap returns. The newest event
        // from user 101 is then the one read.
        assertTrue(AppDriver.settle { AppDriver.backend.funnelEvents().any { it["userId"].asInt == 101 } })
        val event = AppDriver.backend.funnelEvents().last { it["userId"].asInt == 101 }
        // The Store tab logs store_overview with the default action.
        assertEquals(listOf("store_overview", "default"), listOf(event["eventId"].asString, event["action"].asString))
    }

    @Test
    fun dismissedCourseCardIsNotServedAgain() {
        signIn(KIRAN)
        val home = launchHome()
        val card = home.binding.layoutStickyCard
        assertEquals("Class 10 Science Revision", card.tvTitle.text.toString())
        card.ivClose.performClick()
        // Polled, since the card may hide only once the dismissal has been handled.
        assertTrue(AppDriver.settle { !card.clStickyCard.isShown })
        assertEquals("We won't show this course here again", ShadowToast.getTextOfLatestToast())

        // A fresh launch for the same student must not show the card either, so the dismissal
        // outlasts this activity.
        assertFalse(launchHome().binding.layoutStickyCard.clStickyCard.isShown)
    }

    @Test
    fun tabsThatFailToLoadOnlyHideTheProgress() {
        signIn()
        // Sign-in happened before the outage, so the session is already saved when the home's
        // calls start failing.
        backendDown {
            // Ready once the tabs' LiveData holds an ERROR resource. The default course-card check
            // needs at least one tab, so it would not pass here.
            val home = launchHome { it.studentHomeViewModel.getBottomTabsLiveData().value?.status == ResourceStatus.ERROR }
            assertEquals(ResourceStatus.ERROR, home.studentHomeViewModel.getBottomTabsLiveData().value?.status)
            // On failure the home only hides its progress: no tabs, no card, and the activity
            // keeps running.
            assertFalse(home.isProgressShowing())
            assertTrue(home.tabTitles().isEmpty())
            assertFalse(home.binding.layoutStickyCard.clStickyCard.isShown)
            assertFalse(home.isFinishing)
        }
    }
}
