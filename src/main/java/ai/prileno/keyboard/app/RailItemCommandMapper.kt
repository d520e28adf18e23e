package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.typing.InputCommand
import ai.prileno.keyboard.rime.RailItem

/**
 * Exposes the service's rail-item mapping as a plain function value.
 */
internal class RailItemCommandMapper(private val service: AgentKeyboardImeService) : (RailItem) -> InputCommand {
    override fun invoke(item: RailItem): InputCommand = service.commandForRailItem(item)
}
