/*
 * Immutable value holding a cap's id, width in pixels and canonical-cap flag.
 */
package ai.prileno.keyboard.app

internal data class CapSpec(
    val id: String,
    val widthPx: Int,
    val usesCanonicalCap: Boolean,
)
