/*
 * Offset in UTF-16 code units into the composition; negative values are rejected.
 */
package ai.prileno.keyboard.rime.ime

import kotlin.jvm.JvmInline

@JvmInline
value class CompositionUtf16Offset(
    val value: Int,
) {
    init {
        require(value >= 0) { "CompositionUtf16Offset must be non-negative." }
    }
}
