package co.valmera.app.fees

import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.drawer.DrawerKit.TUTOR
import co.valmera.app.drawer.DrawerKit.signIn
import co.valmera.app.fees.FeesKit.openFromDrawer
import co.valmera.app.fees.FeesKit.setEzCredit
import co.valmera.app.fees.FeesKit.withText
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.tutor.feemanagement.feerecord.FeeRecordActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 06.4 on the fee record form (06.3) opened from the tutor's drawer: the EzCredit switch, through a failed call and its retry. */
@RunWith(RobolectricTestRunner::class)
class FeeRecordTest {

    @Test
    fun ezCreditSwitchUpdatesTheStatus_afterRetry() {
        signIn(TUTOR)
        setEzCredit(0)
        val record = openFromDrawer("Record a fee") as FeeRecordActivity
        assertTrue(AppDriver.settle { record.feeSettingsId != -1 })
        assertEquals(app.getString(R.string.fee_record_ezcred_off), record.tvEzCredStatus.text.toString())

        AppDriver.backend.failNext("PUT /v1/fees/ezcred-settings", 503)
        record.cbAllowEzCredit.performClick()
        val root = record.window.decorView
        assertTrue(AppDriver.settle { withText(root, app.getString(R.string.retry)) != null })
        assertEquals(0, AppDriver.backend.feeSettings()["ezEMIAvailable"].asInt)

        withText(root, app.getString(R.string.retry))!!.performClick()
        assertTrue(AppDriver.settle { record.tvEzCredStatus.text.toString() == app.getString(R.string.fee_record_ezcred_on) })
        assertEquals(1, AppDriver.backend.feeSettings()["ezEMIAvailable"].asInt)
        assertEquals(1, record.presenter.getStatus())
    }
}
