/*
 * An engine call ends one of three ways: an applied snapshot with an optional host text edit, a
 * rejected snapshot, or fallback text when the engine is unavailable.
 */
package ai.prileno.keyboard.rime

import ai.prileno.keyboard.rime.ime.ChineseCompositionSnapshot
import ai.prileno.keyboard.rime.ime.HostTextEdit

sealed interface RimeEngineResult {
    data class Applied(
        val snapshot: ChineseCompositionSnapshot,
        val hostEdit: HostTextEdit? = null,
    ) : RimeEngineResult

    data class Rejected(val snapshot: ChineseCompositionSnapshot) : RimeEngineResult
    data class Unavailable(val fallbackText: String) : RimeEngineResult
}
