package ai.prileno.keyboard.app.adoption

/** Counter-only dead-letter entry. */
data class AdoptionDeadLetter(
    val reason: String,
    val count: Long,
    val lastOccurredAtMs: Long,
)
