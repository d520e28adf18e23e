package ai.prileno.keyboard.app

/**
 * Display state of the opening action card, including hidden while results show.
 */
internal enum class OpeningActionCardMode {
    Picker,
    SourceSelected,
    HiddenForResults,
}
