/*
 * Maps the bound rail item to a command and submits it to the scope captured at construction; a
 * null command or a null scope sends nothing.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.typing.InputCommand
import ai.prileno.keyboard.rime.RailItem

private class SyllableRailCellAction(
    private val commandForItem: (RailItem?) -> InputCommand?,
    private val boundItem: RailItem?,
    private val scope: KeyboardInputView.GestureScope?
) : Function1<KeyboardInputView.GestureScope, Unit> {
    override fun invoke(gesture: KeyboardInputView.GestureScope) {
        commandForItem(boundItem)?.let { command -> scope?.submit(command) }
    }
}
