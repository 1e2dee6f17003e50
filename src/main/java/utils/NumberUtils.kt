package utils

import javax.inject.Inject

/** Mobile numbers as the organisation's country writes them. */
class NumberUtils @Inject constructor() {

    /**
     * Whether [mobile] is a valid number of the country ([countryCode] its ISO code, [countryIso] its
     * dial code), and the number without dial code, spaces or leading zeros when it is.
     */
    fun validateMobile(mobile: String, countryCode: String?, countryIso: String?): Pair<Boolean, String?> {
        val digits = mobile.filter { it.isDigit() }
        val dial = countryIso?.filter { it.isDigit() }.orEmpty()
        val international = digits.length > 10 || mobile.trimStart().startsWith("+")
        val national = (if (dial.isNotEmpty() && international && digits.startsWith(dial)) digits.substring(dial.length) else digits)
            .trimStart('0')
        val valid = if (countryCode.equals("IN", ignoreCase = true)) national.length == 10 else national.length in 6..12
        return Pair(valid, if (valid) national else null)
    }
}
