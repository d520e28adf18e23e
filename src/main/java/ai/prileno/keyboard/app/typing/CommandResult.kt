/*
 * Lists the outcomes a submitted command can end in; only Applied carries data, an optional
 * payload that defaults to null.
 */
package ai.prileno.keyboard.app.typing

/** Receipt delivered for a submitted command. */
sealed interface CommandResult {
    data class Applied(
        val payload: CommandPayload? = null,
    ) : CommandResult

    data object LiteralFallbackApplied : CommandResult
    data object Rejected : CommandResult
    data object StaleSession : CommandResult
    data object SessionRetired : CommandResult
}
