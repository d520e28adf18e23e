package ai.prileno.keyboard.app

/**
 * A button of the opening overlay: a stable id for the click handler and its label.
 */
data class OpeningOverlayAction(
    val id: String,
    val label: String,
)
