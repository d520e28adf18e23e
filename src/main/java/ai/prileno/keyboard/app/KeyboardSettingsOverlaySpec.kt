/*
 * Defines the static content of the keyboard settings overlay: a main grid of entries and, for
 * several of them, the list of options each one opens. Every entry pairs a stable string key with
 * a display label, and nothing here reads or stores which option is selected.
 */
package ai.prileno.keyboard.app

internal object KeyboardSettingsOverlaySpec {
    /**
     * Sets the main grid width; laid out row by row, the eight main items make rows of 3, 3 and 2.
     */
    const val MAIN_COLUMN_COUNT = 3

    val mainItems: List<KeyboardSettingsItem> = listOf(
        KeyboardSettingsItem("membership", "成为会员"),
        KeyboardSettingsItem("template_layout", "管理模版"),
        KeyboardSettingsItem("feedback", "帮助反馈"),
        KeyboardSettingsItem("punctuation", "标点设置"),
        KeyboardSettingsItem("fuzzy_pinyin", "模糊拼音"),
        KeyboardSettingsItem("keyboard_layout", "键盘布局"),
        KeyboardSettingsItem("t9_host_pinyin", "拼音显示"),
        KeyboardSettingsItem("theme", "主题"),
    )

    /**
     * Unlike the other option lists, each punctuation entry carries a third string after its short
     * label.
     */
    val punctuationModes: List<KeyboardSettingsItem> = listOf(
        KeyboardSettingsItem(
            "replace_chinese_sentence_punctuation_with_space",
            "空格代替",
            "空格代替标点",
        ),
        KeyboardSettingsItem(
            "omit_terminal_chinese_sentence_punctuation",
            "句末不加",
            "句末不加标点",
        ),
        KeyboardSettingsItem(
            "preserve_all",
            "保留所有",
            "保留所有标点",
        ),
    )

    val fuzzyPinyinModes: List<KeyboardSettingsItem> = listOf(
        KeyboardSettingsItem("fuzzy_pinyin_enabled", "开启"),
        KeyboardSettingsItem("fuzzy_pinyin_disabled", "关闭"),
    )

    val keyboardLayoutModes: List<KeyboardSettingsItem> = listOf(
        KeyboardSettingsItem("layout_full", "全键盘"),
        KeyboardSettingsItem("layout_t9", "九键"),
    )

    val t9HostPinyinModes: List<KeyboardSettingsItem> = listOf(
        KeyboardSettingsItem("t9_host_pinyin_enabled", "开启"),
        KeyboardSettingsItem("t9_host_pinyin_disabled", "关闭"),
    )

    val themeModes: List<KeyboardSettingsItem> = listOf(
        KeyboardSettingsItem("theme_system", "跟随系统"),
        KeyboardSettingsItem("theme_light", "亮色"),
        KeyboardSettingsItem("theme_dark", "暗色"),
    )
}
