/*
 * Gives the T9 composition's visible text as host preedit only when enabled on the T9 layout.
 * Otherwise, or when that text is blank or absent, it gives null.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.rime.ime.ChineseCompositionSnapshot
import ai.prileno.keyboard.rime.ime.T9CompositionSource

/** Converts T9 engine state into host preedit text. */
internal object T9HostComposingPlan {
    fun hostComposingOverride(
        composition: ChineseCompositionSnapshot,
        layout: PinyinKeyboardLayout,
        enabled: Boolean,
    ): String? =
        if (enabled && layout == PinyinKeyboardLayout.T9) {
            T9CompositionSource.from(composition)?.visibleText?.takeIf { it.isNotBlank() }
        } else {
            null
        }
}
