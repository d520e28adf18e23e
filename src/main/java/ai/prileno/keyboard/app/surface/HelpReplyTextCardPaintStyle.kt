/*
 * Groups fill and stroke as plain Int values for painting.
 */
package ai.prileno.keyboard.app.surface

internal data class HelpReplyTextCardPaintStyle(
    val fill: Int,
    val stroke: Int,
)
