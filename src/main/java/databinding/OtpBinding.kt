/*
 * Binds the otp page, whose root is a ScrollView, resolving its code field, loading button, action
 * rows and text views when constructed. Both inflate and bind end in the private constructor.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.utils.LoadingButtonView

/** View binding of otp, the OTP page (hand-written). */
class OtpBinding private constructor(val root: ScrollView) {
    val etOtp: EditText = root.findViewById(R.id.etOtp)!!
    val llVerifyOtp: LoadingButtonView = root.findViewById(R.id.llVerifyOtp)!!
    val llChangeContact: View = root.findViewById(R.id.llChangeContact)!!
    val llResendOtp: View = root.findViewById(R.id.llResendOtp)!!
    val llCallOtp: View = root.findViewById(R.id.llCallOtp)!!
    val ivInfo: View = root.findViewById(R.id.ivInfo)!!
    val tvOr: View = root.findViewById(R.id.tvOr)!!
    val tvDescription: TextView = root.findViewById(R.id.tvDescription)!!
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)!!
    val tvErrorInfo: TextView = root.findViewById(R.id.tvErrorInfo)!!
    val tvResendTimer: TextView = root.findViewById(R.id.tvResendTimer)!!

    companion object {
        /**
         * The parent is passed to inflate only to resolve the root's layout attributes. The view
         * is added by hand afterwards when attachToParent is true, and a null parent skips adding
         * even then.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.otp, parent, false).also { if (attachToParent) parent?.addView(it) })

        /**
         * Casts to ScrollView, so a view of any other type throws ClassCastException.
         */
        fun bind(view: View) = OtpBinding(view as ScrollView)
    }
}
