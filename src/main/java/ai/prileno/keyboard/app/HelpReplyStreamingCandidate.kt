package ai.prileno.keyboard.app

/**
 * One reply candidate as it streams in; text grows with each delta for its id.
 */
data class HelpReplyStreamingCandidate(
    val id: String,
    val text: String,
)
