package ai.prileno.keyboard.app

/**
 * Severity of a notice; a failed installer resume is shown as Error.
 */
internal enum class MainAppNoticeKind {
    Info,
    Success,
    Error,
}
