/*
 * Pairs a document session id with the stable surface state captured for a feature.
 */
package ai.prileno.keyboard.app.typing

import ai.prileno.keyboard.app.surface.StableSurfaceState
import ai.prileno.keyboard.rime.ime.DocumentSessionId

internal data class FeatureHostContext(
    val sessionId: DocumentSessionId,
    val surface: StableSurfaceState,
)
