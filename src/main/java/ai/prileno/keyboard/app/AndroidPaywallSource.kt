/*
 * Maps paywall entry sources to their reporting wire values and parses raw strings back, falling
 * back to Unknown for anything unmatched.
 */
package ai.prileno.keyboard.app

/**
 * 会员页入口来源；[value] 为上报用的 wire 值。
 */
internal enum class AndroidPaywallSource(val value: String) {
  Settings("settings"),
  Onboarding("onboarding"),
  KeyboardUpsell("keyboard_upsell"),
  Deeplink("deeplink"),
  Unknown("unknown"),

  // 首页入口，与设置页分开计。
  Home("home"),
  ;

  companion object {
    fun fromWireValue(raw: String?): AndroidPaywallSource {
      // Trimming lets " home " match Home; null stays null and so maps to Unknown, unlike
      // fromMembershipIntent where null means Settings.
      val trimmed = raw?.trim()
      return entries.firstOrNull { it.value == trimmed } ?: Unknown
    }

    /**
     * 空值与 `app_settings` 归为 [Settings]；键盘设置与额度不足类入口归为 [KeyboardUpsell]；
     * 无法识别的值归为 [Unknown]。
     */
    fun fromMembershipIntent(raw: String?): AndroidPaywallSource =
      when (raw?.trim()) {
        null, "", "app_settings" -> Settings
        "deeplink" -> Deeplink
        "keyboard_settings", "help_reply_insufficient_credits", "screenshot_opening_insufficient_credits" -> KeyboardUpsell
        "onboarding" -> Onboarding
        "home" -> Home
        else -> Unknown
      }
  }
}
