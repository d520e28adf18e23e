/*
 * Turns a requested surface change into a new StableSurfaceState. A typing target replaces the
 * whole state, while the two overlay targets open or close an overlay on top of the current state.
 */
package ai.prileno.keyboard.app.surface

/** Typing-or-overlay destination resolved against the current surface state. */
internal sealed interface ModeTarget {
    data class Typing(val mode: TypingMode) : ModeTarget

    data class Overlay(val surface: OverlaySurface) : ModeTarget {
        init {
            require(surface != OverlaySurface.None) {
                "Closing an overlay must select an explicit typing target"
            }
        }
    }

    data object DismissOverlay : ModeTarget

    fun resolve(current: StableSurfaceState): StableSurfaceState = when (this) {
        is Typing -> StableSurfaceState(typingMode = mode)
        is Overlay -> current.copy(overlay = surface)
        DismissOverlay -> current.copy(overlay = OverlaySurface.None)
    }
}
