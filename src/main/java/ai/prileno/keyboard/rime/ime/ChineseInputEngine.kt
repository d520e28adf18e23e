/*
 * Contract for engines that turn each key event into an input result.
 */
package ai.prileno.keyboard.rime.ime

interface ChineseInputEngine {
    fun handle(event: ChineseKeyEvent): ChineseInputResult

    fun reset()
}
