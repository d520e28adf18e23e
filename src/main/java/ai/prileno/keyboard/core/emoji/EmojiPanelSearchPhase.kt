package ai.prileno.keyboard.core.emoji

/** Phase of the emoji panel search. */
enum class EmojiPanelSearchPhase {
    INACTIVE,
    BROWSING,
    LOADING,
    RESULTS,
    EMPTY,
    UNAVAILABLE,
}
