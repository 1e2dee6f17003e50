package co.valmera.app.ui.tutor.couponManagement.coupondetails

import android.os.Bundle
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/** A coupon's page (PARAM_COUPON_CODE); PARAM_IS_EDITABLE tells whether the tutor may edit it. */
class CouponDetails : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val code = intent.getStringExtra("PARAM_COUPON_CODE")
        title = getString(R.string.coupon_details, code)
        setContentView(TextView(this).apply {
            text = code
            setPadding(48, 48, 48, 48)
        })
    }
}
