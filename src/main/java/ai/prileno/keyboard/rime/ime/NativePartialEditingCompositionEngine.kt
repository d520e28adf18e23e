/*
 * Composition-engine counterpart that takes the same partial edit request and returns an input
 * result.
 */
package ai.prileno.keyboard.rime.ime

interface NativePartialEditingCompositionEngine {
    fun handleNativePartial(request: NativePartialEditRequest): ChineseInputResult
}
