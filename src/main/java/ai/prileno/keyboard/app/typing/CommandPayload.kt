package ai.prileno.keyboard.app.typing

/** The command payload carried by an applied result. */
sealed interface CommandPayload {
    /**
     * matched and written are separate flags, so every combination of them can be reported.
     */
    data class ConditionalWrite(
        val matched: Boolean,
        val written: Boolean,
    ) : CommandPayload

    data class SurroundingText(
        val beforeCursor: String,
        val afterCursor: String,
    ) : CommandPayload
}
