/*
 * Gives the SMS recharge screen typed references to its toolbar, count input, quick-add and clear
 * buttons, and the cost, tax, GST and total labels. The only way in is inflate, which builds the
 * layout without a parent and passes its root to the private constructor; each property is then
 * filled by one findViewById in declaration order, and any missing id throws there.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R

/** View binding of activity_sms_recharge (written by hand). */
class ActivitySmsRechargeBinding private constructor(val root: View) {

    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val etCount: EditText = root.findViewById(R.id.etCount)!!
    val btnRecharge: Button = root.findViewById(R.id.btnRecharge)!!
    val llGst: View = root.findViewById(R.id.llGst)!!
    val tvAddMinimum: TextView = root.findViewById(R.id.tvAddMinimum)!!
    val tvAddDouble: TextView = root.findViewById(R.id.tvAddDouble)!!
    val tvAddMultiple: TextView = root.findViewById(R.id.tvAddMultiple)!!
    val tvClear: TextView = root.findViewById(R.id.tvClear)!!
    val tvRemainingLabel: TextView = root.findViewById(R.id.tvRemainingLabel)!!
    val tvRemaining: TextView = root.findViewById(R.id.tvRemaining)!!
    val tvDescription: TextView = root.findViewById(R.id.tvDescription)!!
    val tvCount: TextView = root.findViewById(R.id.tvCount)!!
    val tvTotalAmount: TextView = root.findViewById(R.id.tvTotalAmount)!!
    val tvCost: TextView = root.findViewById(R.id.tvCost)!!
    val tvTaxAmount: TextView = root.findViewById(R.id.tvTaxAmount)!!
    val tvTotalLabel: TextView = root.findViewById(R.id.tvTotalLabel)!!
    val tvGstPercent: TextView = root.findViewById(R.id.tvGstPercent)!!

    companion object {
        /**
         * There is no bind here, so this class can't wrap a view that was inflated elsewhere.
         */
        fun inflate(inflater: LayoutInflater) =
            ActivitySmsRechargeBinding(inflater.inflate(R.layout.activity_sms_recharge, null, false))
    }
}
