/*
 * Pairs the comma and period glyphs used by one symbol language.
 */
package ai.prileno.keyboard.app

data class CommaPeriodCharacters(
    val comma: String,
    val period: String,
)
