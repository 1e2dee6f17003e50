package co.valmera.app.ui.tutor.feemanagement

import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/** The fee payments screen (plain: its title). */
class PaymentsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.drawer_payments_title)
    }
}
