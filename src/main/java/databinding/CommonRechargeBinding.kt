/*
 * Binds the shared recharge screen: three tabs each with a title and a left text, an amount input
 * with quick-add and reset buttons, a coins discount option, and the base, GST and payable figures
 * over a recharge button. inflate builds the layout without a parent and the constructor resolves
 * every view once, in declaration order, so all twenty-eight ids must be present.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import co.valmera.app.R

/** View binding of common_recharge (written by hand). */
class CommonRechargeBinding private constructor(val root: View) {

    /**
     * Each tab is split into its container, its title and its left text, so one tab can be
     * restyled or hidden without touching the others.
     */
    val primaryTabLayout: View = root.findViewById(R.id.primaryTabLayout)!!
    val secondaryTabLayout: View = root.findViewById(R.id.secondaryTabLayout)!!
    val lastTabLayout: View = root.findViewById(R.id.lastTabLayout)!!
    val primaryTabText: TextView = root.findViewById(R.id.primaryTabText)!!
    val secondaryTabText: TextView = root.findViewById(R.id.secondaryTabText)!!
    val lastTabText: TextView = root.findViewById(R.id.lastTabText)!!
    val tvPrimaryLeftText: TextView = root.findViewById(R.id.tvPrimaryLeftText)!!
    val tvSecondaryLeftText: TextView = root.findViewById(R.id.tvSecondaryLeftText)!!
    val tvLastLeftText: TextView = root.findViewById(R.id.tvLastLeftText)!!
    val descriptionText: TextView = root.findViewById(R.id.descriptionText)!!
    val amountInput: EditText = root.findViewById(R.id.amountInput)!!
    val quickAddOne: TextView = root.findViewById(R.id.quickAddOne)!!
    val quickAddTwo: TextView = root.findViewById(R.id.quickAddTwo)!!
    val quickAddFive: TextView = root.findViewById(R.id.quickAddFive)!!
    val resetButton: TextView = root.findViewById(R.id.resetButton)!!
    val coinsIcon: ImageView = root.findViewById(R.id.coinsIcon)!!
    val coinsAvailableText: TextView = root.findViewById(R.id.coinsAvailableText)!!
    /**
     * The coins checkbox is typed as CheckBox so its checked state can be read and changed
     * directly.
     */
    val coinsCheckBox: CheckBox = root.findViewById(R.id.coinsCheckBox)!!
    val coinsLayout: View = root.findViewById(R.id.coinsLayout)!!
    val discountText: TextView = root.findViewById(R.id.discountText)!!
    val coinsText: TextView = root.findViewById(R.id.coinsText)!!
    val totalLabel: TextView = root.findViewById(R.id.totalLabel)!!
    val amountDisplay: TextView = root.findViewById(R.id.amountDisplay)!!
    val baseAmountText: TextView = root.findViewById(R.id.baseAmountText)!!
    /**
     * gstLayout is a plain View while its value is a TextView, so the row's visibility and the
     * figure are set separately.
     */
    val gstLayout: View = root.findViewById(R.id.gstLayout)!!
    val gstValueText: TextView = root.findViewById(R.id.gstValueText)!!
    val payableText: TextView = root.findViewById(R.id.payableText)!!
    val rechargeButton: Button = root.findViewById(R.id.rechargeButton)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
            CommonRechargeBinding(inflater.inflate(R.layout.common_recharge, null, false))
    }
}
