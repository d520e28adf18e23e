package ai.prileno.keyboard.app

/**
 * Screens where membership is rendered; Other covers every remaining screen.
 */
internal enum class MembershipRenderSurface {
    Home,
    SettingsRoot,
    Other,
}
