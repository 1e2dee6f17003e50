package co.valmera.app.ui.tutor.feemanagement.ezcredit.schemes

import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/** The EzCredit EMI schemes screen (plain: its title). */
class EzCreditSchemesActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.ezcred_emi_schemes)
    }
}
