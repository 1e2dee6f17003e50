/*
 * Checks through Robolectric the labels four app constants give and that three intro images are
 * listed.
 */
package co.valmera.app.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppConstantsTest {

    @Test
    fun resourceBackedLabels_resolveThroughTheApplicationContext() {
        assertEquals("Recently added", AppConstants.LeadSortOrder.RECENTLY_ADDED.getName())
        assertEquals("Cheque", AppConstants.PaymentMode.CHEQUE.getName())
        assertEquals("By tutor", AppConstants.PaymentPayer.BY_TUTOR.getName())
        // This label is read through toString, not getName.
        assertEquals("All installments", AppConstants.InstallmentType.LAST.toString())
        assertEquals(3, AppConstants.getIntroImages().size)
    }
}
