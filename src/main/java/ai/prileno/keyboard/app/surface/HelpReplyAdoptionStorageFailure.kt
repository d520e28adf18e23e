package ai.prileno.keyboard.app.surface

/** Reasons storing a help reply adoption can fail. */
enum class HelpReplyAdoptionStorageFailure {
    Locked,
    Full,
    Corrupt,
    Unavailable,
}
