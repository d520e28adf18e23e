/*
 * Holds one rail entry's text, active flag, prefix length and optional insert string.
 */
package ai.prileno.keyboard.rime

internal data class RailItem(
    val text: String,
    val isActive: Boolean,
    val prefixLength: Int,
    val insert: String? = null,
)
