/*
 * Builds the fixed, ordered settings plan as plain data: each section has an id, a display title
 * and rows that pair an id, title, glyph and optional subtitle with the AndroidSettingsAction to
 * run when the row is chosen.
 */
package ai.prileno.keyboard.app

object AndroidSettingsPlan {
    /**
     * Returns a fresh list on every call, with sections in display order (keyboard, support,
     * other) and rows in the order listed inside each; all ids here are distinct, and only the
     * template row passes a subtitle.
     */
    fun primarySections(): List<AndroidSettingsSectionSpec> {
        return listOf(
            AndroidSettingsSectionSpec(
                id = "keyboard",
                title = "键盘",
                items = listOf(
                    AndroidSettingsItemSpec(
                        id = "template_layout",
                        title = "回复模板",
                        icon = "☷",
                        action = AndroidSettingsAction.TemplateLayout,
                        subtitle = "调整顺序和显示",
                    ),
                ),
            ),
            AndroidSettingsSectionSpec(
                id = "support",
                title = "支持",
                items = listOf(
                    AndroidSettingsItemSpec(
                        id = "feedback",
                        title = "帮助反馈",
                        icon = "?",
                        action = AndroidSettingsAction.Feedback,
                    ),
                ),
            ),
            AndroidSettingsSectionSpec(
                id = "other",
                title = "其他",
                items = listOf(
                    AndroidSettingsItemSpec(
                        id = "terms",
                        title = "使用条款",
                        icon = "▤",
                        action = AndroidSettingsAction.Terms,
                    ),
                    AndroidSettingsItemSpec(
                        id = "privacy",
                        title = "隐私政策",
                        icon = "▣",
                        action = AndroidSettingsAction.Privacy,
                    ),
                    AndroidSettingsItemSpec(
                        id = "delete_account",
                        title = "删除账号",
                        icon = "⌫",
                        action = AndroidSettingsAction.DeleteAccount,
                    ),
                ),
            ),
        )
    }
}
