package ai.prileno.keyboard.app.surface

/**
 * Fill and stroke are Int color values used to paint one text card.
 */
private data class HelpReplyTextCardPaintStyle(
    val fill: Int,
    val stroke: Int,
)
