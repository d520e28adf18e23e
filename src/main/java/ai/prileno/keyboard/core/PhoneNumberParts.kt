/*
 * Splits an international phone string into a country code and a national number, and serialises
 * the pair as JSON.
 */
package ai.prileno.keyboard.core

data class PhoneNumberParts(
    val countryCode: String,
    val phoneNumber: String,
) {
    fun toJsonString(): String =
        jsonObjectOf(
            "countryCode" to jsonString(countryCode),
            "phoneNumber" to jsonString(phoneNumber),
        ).toString()

    companion object {
        // Worked cases: "+8612345" gives ("+86","12345"). "+4412345" greedily takes three digits,
        // giving ("+441","2345"). A bare "+" gives ("+86",""). "12345" with no plus gives
        // ("+86","12345").
        fun fromE164(raw: String): PhoneNumberParts {
            // Only plain spaces are removed here; other whitespace inside the string is kept.
            val value = raw.trim().replace(" ", "")
            if (value.startsWith("+86") && value.length > 3) {
                return PhoneNumberParts("+86", value.removePrefix("+86"))
            }
            if (value.startsWith("+")) {
                val digits = value.drop(1)
                val codeDigits = digits.takeWhile { it.isDigit() }.take(3).ifBlank { "86" }
                return PhoneNumberParts("+$codeDigits", digits.drop(codeDigits.length))
            }
            return PhoneNumberParts("+86", value)
        }
    }
}
