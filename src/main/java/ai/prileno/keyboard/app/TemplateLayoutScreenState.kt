/*
 * Tracks how the screen loads: idle, loading, ready with an editor, or failed with a message.
 */
package ai.prileno.keyboard.app

internal sealed interface TemplateLayoutScreenState {
    data object Idle : TemplateLayoutScreenState
    data object Loading : TemplateLayoutScreenState
    data class Ready(val editor: TemplateLayoutEditor) : TemplateLayoutScreenState
    data class Failed(val message: String) : TemplateLayoutScreenState
}
