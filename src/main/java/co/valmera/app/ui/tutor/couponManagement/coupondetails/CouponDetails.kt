/*
 * Shows one coupon. The screen starts as a bare TextView holding the code; fetchCoupon then
 * replaces that text with the server's details once they arrive. If the call fails, onError
 * reports it and the code stays on screen.
 */
package co.valmera.app.ui.tutor.couponManagement.coupondetails

import android.os.Bundle
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * A coupon's page (PARAM_COUPON_CODE): its discount, validity and the number of students it applies to, as the server
 * keeps them; PARAM_IS_EDITABLE tells whether the tutor may edit it.
 */
class CouponDetails : BaseActivity() {

    private val disposables = CompositeDisposable()
    private lateinit var details: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val code = intent.getStringExtra("PARAM_COUPON_CODE")
        title = getString(R.string.coupon_details, code)
        details = TextView(this).apply {
            text = code
            setPadding(48, 48, 48, 48)
        }
        setContentView(details)
        // A missing code extra is looked up as an empty string. The request runs on the io
        // scheduler and its answer is handled on the main thread, where the view may be touched.
        disposables.add((application as ValmeraApplication).getDataManager().fetchCoupon(code.orEmpty())
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ show(it) }, { onError((it as? RetrofitException)?.getErrorMessage()) }))
    }

    private fun show(coupon: CouponBaseModel.Coupon) {
        // Missing numbers count as 0, and a missing end date shows the no-end-date text. The
        // plural form follows the count, so 1 picks the singular string and 3 the plural. Each
        // fact goes on its own line.
        val students = coupon.studentCount ?: 0
        details.text = listOf(coupon.code, getString(R.string.coupon_discount, coupon.percentOff ?: 0),
            coupon.validTill?.let { getString(R.string.coupon_valid_till, it) } ?: getString(R.string.coupon_no_end_date),
            resources.getQuantityString(R.plurals.coupon_student_count, students, students)).joinToString("\n")
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
