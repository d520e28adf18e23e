/*
 * Pairs a typing mode with an overlay surface, none by default.
 */
package ai.prileno.keyboard.app.surface

internal data class StableSurfaceState(
    val typingMode: TypingMode,
    val overlay: OverlaySurface = OverlaySurface.None,
) {
    val isOverlay: Boolean
        get() = overlay != OverlaySurface.None
}
