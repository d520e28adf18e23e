/*
 * Models one typed attribute value as a closed set of variants: an explicit null, a boolean, a
 * 64-bit integer, a double, a string or a string list.
 */
package ai.prileno.keyboard.core

sealed interface AdoptionAttributeValue {
    data object Null : AdoptionAttributeValue
    data class Flag(val value: Boolean) : AdoptionAttributeValue
    data class Integer(val value: Long) : AdoptionAttributeValue
    data class Decimal(val value: Double) : AdoptionAttributeValue
    data class Text(val value: String) : AdoptionAttributeValue
    data class TextList(val value: List<String>) : AdoptionAttributeValue
}
