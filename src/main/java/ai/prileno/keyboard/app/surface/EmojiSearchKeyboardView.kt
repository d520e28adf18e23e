/*
 * Builds an on-screen key grid for typing an emoji search query, laying out one of three pages
 * picked from the given state. Each key is a TextView whose click becomes an
 * EmojiSearchQueryIntent passed to onIntent, except the done key, which calls onDone directly.
 * Rows are horizontal LinearLayouts stacked vertically at a fixed height, and keys share a row's
 * width by layout weight. Page, letter case and shift icon are read from state only while the view
 * is being built, so later state changes don't reach keys that already exist.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.AkUi
import ai.prileno.keyboard.app.R
import ai.prileno.keyboard.core.emoji.EmojiSearchKeyboardPage
import ai.prileno.keyboard.core.emoji.EmojiSearchKeyboardShiftState
import ai.prileno.keyboard.core.emoji.EmojiSearchKeyboardState
import ai.prileno.keyboard.core.emoji.EmojiSearchQueryIntent
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

/**
 * nowMillis is read only when shift is tapped, so the Shift intent carries the time of that tap.
 */
internal class EmojiSearchKeyboardView(
    context: Context,
    private val palette: AkUi.Palette,
    private val state: EmojiSearchKeyboardState,
    private val nowMillis: () -> Long,
    private val onIntent: (EmojiSearchQueryIntent) -> Unit,
    private val onDone: () -> Unit,
) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        setPadding(dp(3), dp(4), dp(3), dp(4))
        // The page is chosen once, and each page adds exactly four rows.
        when (state.page) {
            EmojiSearchKeyboardPage.Alphabet -> addAlphabetRows()
            EmojiSearchKeyboardPage.Numbers -> addNumberRows()
            EmojiSearchKeyboardPage.Symbols -> addSymbolRows()
        }
    }

    private fun addAlphabetRows() {
        // The top row has no inset, so its ten letters take ten equal weight units.
        addLetterRow("qwertyuiop", sideInsetDp = 0)
        addLetterRow("asdfghjkl", sideInsetDp = 16)
        // Shift 1.5, seven letters at 1 each and delete 1.5 give ten weight units, which keeps
        // these keys as wide as the top row's. Shift gets the accent colours while uppercase is in
        // use.
        addView(
            functionRow(
                leading = iconFunctionKey(
                    iconRes = shiftIconRes(),
                    description = SHIFT_DESCRIPTION,
                    utility = true,
                    accent = state.usesUppercase,
                ) { onIntent(EmojiSearchQueryIntent.Shift(nowMillis())) },
                keys = "zxcvbnm".map { letter -> letterKey(letter.toString()) },
                trailing = deleteKey(),
            ),
            rowParams(),
        )
        // Page key 1.6, space 5 and done 1.6 make this row 8.2 weight units.
        addView(bottomActionRow(pageSwitchKey("123", NUMBERS_PAGE_DESCRIPTION, EmojiSearchKeyboardPage.Numbers)), rowParams())
    }

    private fun addLetterRow(letters: String, sideInsetDp: Int) {
        val row = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            // Inset becomes spacer weight at sideInsetDp / 16, so 16 gives 1.0 on each side and
            // the row totals 11 units, making these letters slightly narrower than the top row's.
            // An inset of 0 adds no spacers.
            if (sideInsetDp > 0) addView(spacer(), keyParams(sideInsetDp / 16f))
            letters.forEach { letter -> addView(letterKey(letter.toString()), keyParams(1f)) }
            if (sideInsetDp > 0) addView(spacer(), keyParams(sideInsetDp / 16f))
        }
        addView(row, rowParams())
    }

    private fun addNumberRows() {
        addView(literalRow(NUMBER_ROW), rowParams())
        addView(literalRow(NUMBER_SYMBOL_ROW), rowParams())
        // Page key 1.5, six punctuation keys and delete 1.5 make nine weight units.
        addView(
            functionRow(
                leading = pageSwitchKey("符号", SYMBOLS_PAGE_DESCRIPTION, EmojiSearchKeyboardPage.Symbols),
                keys = NUMBER_PUNCTUATION_ROW.map { symbol -> literalKey(symbol) },
                trailing = deleteKey(),
            ),
            rowParams(),
        )
        addView(bottomActionRow(pageSwitchKey("ABC", ALPHABET_PAGE_DESCRIPTION, EmojiSearchKeyboardPage.Alphabet)), rowParams())
    }

    private fun addSymbolRows() {
        addView(literalRow(SYMBOL_TOP_ROW), rowParams())
        addView(literalRow(SYMBOL_MIDDLE_ROW), rowParams())
        addView(
            functionRow(
                leading = pageSwitchKey("123", NUMBERS_PAGE_DESCRIPTION, EmojiSearchKeyboardPage.Numbers),
                keys = SYMBOL_PUNCTUATION_ROW.map { symbol -> literalKey(symbol) },
                trailing = deleteKey(),
            ),
            rowParams(),
        )
        addView(bottomActionRow(pageSwitchKey("ABC", ALPHABET_PAGE_DESCRIPTION, EmojiSearchKeyboardPage.Alphabet)), rowParams())
    }

    /**
     * Every value gets weight 1 and is used as both its label and its content description.
     */
    private fun literalRow(values: List<String>): LinearLayout {
        return LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            values.forEach { value -> addView(literalKey(value), keyParams(1f)) }
        }
    }

    private fun functionRow(leading: TextView, keys: List<TextView>, trailing: TextView): LinearLayout {
        return LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            addView(leading, keyParams(1.5f))
            keys.forEach { key -> addView(key, keyParams(1f)) }
            addView(trailing, keyParams(1.5f))
        }
    }

    /**
     * The space key is built with utility false, so it takes the plain key colours, unlike the
     * page and done keys.
     */
    private fun bottomActionRow(pageKey: TextView): LinearLayout {
        return LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            addView(pageKey, keyParams(1.6f))
            addView(
                functionKey(label = "空格", description = SPACE_DESCRIPTION, utility = false) {
                    onIntent(EmojiSearchQueryIntent.Space)
                },
                keyParams(5f),
            )
            addView(
                iconFunctionKey(
                    iconRes = R.drawable.ic_keyboard_check,
                    description = DONE_DESCRIPTION,
                    utility = true,
                    accent = true,
                    onClick = onDone,
                ),
                keyParams(1.6f),
            )
        }
    }

    /**
     * The view doesn't change pages itself; it only emits SwitchPage with the target page.
     */
    private fun pageSwitchKey(label: String, description: String, page: EmojiSearchKeyboardPage): TextView {
        return functionKey(label, description, utility = true) { onIntent(EmojiSearchQueryIntent.SwitchPage(page)) }
    }

    /**
     * Only the label follows usesUppercase. The content description is always lowercase, and the
     * intent carries base unchanged, never the uppercased label.
     */
    private fun letterKey(base: String): TextView {
        val display = if (state.usesUppercase) base.uppercase(Locale.ROOT) else base.lowercase(Locale.ROOT)
        return primaryKey(display, base.lowercase(Locale.ROOT)) {
            onIntent(EmojiSearchQueryIntent.Letter(base))
        }
    }

    private fun literalKey(value: String): TextView {
        return primaryKey(value, value) { onIntent(EmojiSearchQueryIntent.Literal(value)) }
    }

    private fun deleteKey(): TextView {
        return iconFunctionKey(R.drawable.ic_keyboard_delete, DELETE_DESCRIPTION, utility = true) {
            onIntent(EmojiSearchQueryIntent.Backspace)
        }
    }

    /**
     * The label is empty, so the icon drawn as foreground is the only visible content, and the
     * description supplies the accessibility text.
     */
    private fun iconFunctionKey(
        iconRes: Int,
        description: String,
        utility: Boolean,
        accent: Boolean = false,
        onClick: () -> Unit,
    ): TextView {
        return functionKey(label = "", description = description, utility = utility, accent = accent, iconRes = iconRes, onClick = onClick)
    }

    /**
     * Character keys use 18sp regular text and always take the non-utility background.
     */
    private fun primaryKey(label: String, description: String, onClick: () -> Unit): TextView {
        return TextView(context).apply {
            text = label
            textSize = 18f
            gravity = Gravity.CENTER
            setTextColor(palette.KEYBOARD_INK)
            includeFontPadding = false
            setBackground(keyBackground(utility = false))
            contentDescription = description
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }
    }

    /**
     * Function keys use 15sp bold text. accent changes the text colour, the icon tint and the
     * background together.
     */
    private fun functionKey(
        label: String,
        description: String,
        utility: Boolean,
        accent: Boolean = false,
        iconRes: Int? = null,
        onClick: () -> Unit,
    ): TextView {
        return TextView(context).apply {
            text = label
            textSize = 15f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER
            setTextColor(if (accent) palette.ON_ACCENT else palette.KEYBOARD_INK)
            includeFontPadding = false
            // The drawable is mutated before tinting so the tint stays on this copy. If the
            // resource loads as null, the key shows no icon.
            iconRes?.let { resId ->
                context.getDrawable(resId)?.mutate()?.let { icon ->
                    icon.setTint(if (accent) palette.ON_ACCENT else palette.KEYBOARD_INK)
                    val iconSize = dp(FUNCTION_ICON_SIZE_DP)
                    // The layer fixes the icon at FUNCTION_ICON_SIZE_DP and centres it, while FILL
                    // stretches the foreground to the key bounds. Without the fixed size, the icon
                    // would scale with the key.
                    foreground = LayerDrawable(arrayOf(icon)).apply {
                        setLayerSize(0, iconSize, iconSize)
                        setLayerGravity(0, Gravity.CENTER)
                    }
                    foregroundGravity = Gravity.FILL
                }
            }
            setBackground(keyBackground(utility = utility, accent = accent))
            contentDescription = description
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }
    }

    /**
     * An empty, non-clickable view that only takes up weight for the letter-row insets.
     */
    private fun spacer(): TextView = TextView(context)

    /**
     * Only CapsLocked shows the caps-lock icon; every other shift state shows the plain shift
     * icon.
     */
    private fun shiftIconRes(): Int {
        return if (state.shiftState == EmojiSearchKeyboardShiftState.CapsLocked) {
            R.drawable.ic_keyboard_caps_lock
        } else {
            R.drawable.ic_keyboard_shift
        }
    }

    /**
     * Rows have a fixed height plus a 3dp top gap; at density 2, that is 84px high with a 6px
     * margin.
     */
    private fun rowParams(): LayoutParams {
        return LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(KEY_HEIGHT_DP)).apply { topMargin = dp(3) }
    }

    /**
     * Width 0 with a weight lets LinearLayout share the row width by weight. The 2dp margins on
     * both sides leave a 4dp gap between neighbouring keys.
     */
    private fun keyParams(weight: Float): LayoutParams {
        return LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight).apply {
            marginStart = dp(2)
            marginEnd = dp(2)
        }
    }

    /**
     * accent overrides utility. The pressed entry is added first because StateListDrawable uses
     * the first match and the empty state set matches every state.
     */
    private fun keyBackground(utility: Boolean, accent: Boolean = false): StateListDrawable {
        fun shape(color: Int): GradientDrawable {
            return GradientDrawable().apply {
                setColor(color)
                cornerRadius = dp(5).toFloat()
            }
        }
        return StateListDrawable().apply {
            if (accent) {
                addState(intArrayOf(android.R.attr.state_pressed), shape(palette.ACCENT_PRESSED))
                addState(intArrayOf(), shape(palette.ACCENT))
            } else {
                addState(
                    intArrayOf(android.R.attr.state_pressed),
                    shape(if (utility) palette.UTILITY_KEY_PRESSED else palette.KEY_PRESSED),
                )
                addState(intArrayOf(), shape(if (utility) palette.UTILITY_KEY else palette.KEY))
            }
        }
    }

    /**
     * Rounds to the nearest pixel: 3dp at density 2.625 gives 7.875 + 0.5, which is truncated to
     * 8.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        private const val KEY_HEIGHT_DP = 42
        private const val FUNCTION_ICON_SIZE_DP = 20
        const val SHIFT_DESCRIPTION = "切换大小写"
        const val DELETE_DESCRIPTION = "删除"
        const val SPACE_DESCRIPTION = "空格"
        const val DONE_DESCRIPTION = "完成"
        const val ALPHABET_PAGE_DESCRIPTION = "字母键盘"
        const val NUMBERS_PAGE_DESCRIPTION = "数字键盘"
        const val SYMBOLS_PAGE_DESCRIPTION = "符号键盘"

        private val NUMBER_ROW = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")
        private val NUMBER_SYMBOL_ROW = listOf("-", "/", ":", "~", "(", ")", "...", "@", "\"", "'")
        private val NUMBER_PUNCTUATION_ROW = listOf("。", "，", "、", "？", "！", ".")
        private val SYMBOL_TOP_ROW = listOf("，", "#", "%", "&", "+", "……", "《", "》", "￥", "$")
        private val SYMBOL_MIDDLE_ROW = listOf("_", "\\", "|", "~", "<", ">", "[", "]", "{", "}")
        private val SYMBOL_PUNCTUATION_ROW = listOf("。", "、", "；", "：", "？", "！")
    }
}
