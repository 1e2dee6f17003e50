package co.valmera.app.utils

import com.google.gson.JsonObject

/** Small helpers shared by screens. */
object CommonUtils {

    /** The body of the signed-URLs call: [count] upload URLs for files of [fileType], public or private. */
    @JvmStatic
    fun createUploadParams(fileType: String, count: Int, isPublic: Boolean): JsonObject = JsonObject().apply {
        addProperty("fileType", fileType)
        addProperty("count", count)
        addProperty("isPublic", isPublic)
    }

    @JvmStatic
    fun isTextNotEmpty(text: String?): Boolean = !text.isNullOrEmpty()

    /** The amount a payer pays: plus [taxValue] percent when the fee excludes tax, else the amount itself. */
    @JvmStatic
    fun getAmountWithTax(amount: Double, taxType: Int, taxValue: Double): Double =
        if (taxType == AppConstants.TaxType.FEES_EXCLUDING_TAX.value) amount + amount * taxValue / 100 else amount
}
