package ai.prileno.keyboard.app

/**
 * Screens where membership is rendered; Other covers every remaining screen.
 */
private enum class MembershipRenderSurface {
    Home,
    SettingsRoot,
    Other,
}
