/*
 * Two pinyin layouts, each mapped to a stored preference string and read back from it.
 */
package ai.prileno.keyboard.app

internal enum class PinyinKeyboardLayout {
    Full,
    T9,
    ;

    val preferenceId: String
        get() = if (this == T9) T9_PREFERENCE_ID else FULL_PREFERENCE_ID

    companion object {
        const val FULL_PREFERENCE_ID = "layout_full"
        const val T9_PREFERENCE_ID = "layout_t9"

        /**
         * Any id other than the T9 string, including null or an unknown value, falls back to Full.
         */
        fun fromPreferenceId(id: String?): PinyinKeyboardLayout =
            if (id == T9_PREFERENCE_ID) T9 else Full
    }
}
