/*
 * Engine contract that applies one partial append or backspace and returns the input result.
 */
package ai.prileno.keyboard.rime.ime

interface NativePartialEditingChineseInputEngine {
    fun handleNativePartial(request: NativePartialEditRequest): ChineseInputResult
}
