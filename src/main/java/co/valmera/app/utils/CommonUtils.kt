package co.valmera.app.utils

/** Small helpers shared by screens. */
object CommonUtils {

    /** The amount a payer pays: plus [taxValue] percent when the fee excludes tax, else the amount itself. */
    @JvmStatic
    fun getAmountWithTax(amount: Double, taxType: Int, taxValue: Double): Double =
        if (taxType == AppConstants.TaxType.FEES_EXCLUDING_TAX.value) amount + amount * taxValue / 100 else amount
}
