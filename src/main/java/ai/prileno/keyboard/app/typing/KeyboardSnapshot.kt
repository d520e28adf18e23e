/*
 * Bundles the engine's composition snapshot with the stable surface state into one value, and
 * hostCompositionPolicy is NativeMarked when a caller leaves it out.
 */
package ai.prileno.keyboard.app.typing

import ai.prileno.keyboard.app.surface.StableSurfaceState
import ai.prileno.keyboard.rime.ime.ChineseCompositionSnapshot

internal data class KeyboardSnapshot(
    val engine: ChineseCompositionSnapshot,
    val surface: StableSurfaceState,
    val hostCompositionPolicy: EditorFieldPolicy.HostCompositionPolicy =
        EditorFieldPolicy.HostCompositionPolicy.NativeMarked,
)
