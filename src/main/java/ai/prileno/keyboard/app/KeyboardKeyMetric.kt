/*
 * Holds a key's id and its width in dp as plain data.
 */
package ai.prileno.keyboard.app

data class KeyboardKeyMetric(
    val id: String,
    val widthDp: Float,
)
