package ai.prileno.keyboard.app

/**
 * Notice text plus its kind; the kind defaults to Info when omitted.
 */
internal data class MainAppNotice(
    val text: String,
    val kind: MainAppNoticeKind = MainAppNoticeKind.Info,
)
