/*
 * Builds a horizontal emoji search row that cannot be typed into. It shows a muted search icon, a
 * label with the query or a placeholder, and a clear button only when the query is non-empty. All
 * appearance is fixed at construction from query and focused, so showing a new query or focus
 * state needs a new instance. Tapping the label calls onFocus and tapping the clear button calls
 * onClear.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.AkUi
import ai.prileno.keyboard.app.R
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

internal class EmojiSearchBoxView(
    context: Context,
    palette: AkUi.Palette,
    query: String,
    focused: Boolean,
    onFocus: () -> Unit,
    onClear: () -> Unit,
) : LinearLayout(context) {
    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = GradientDrawable().apply {
            setColor(palette.KEYBOARD_CARD)
            cornerRadius = dp(RADIUS_DP).toFloat()
            // Only the focused state gets an accent outline, and coerceAtLeast keeps that stroke
            // at least one pixel wide.
            if (focused) {
                setStroke(dp(1).coerceAtLeast(1), palette.ACCENT)
            }
        }
        val horizontal = dp(10)
        val vertical = dp(8)
        setPadding(horizontal, vertical, horizontal, vertical)

        val searchIcon = ImageView(context).apply {
            setImageResource(R.drawable.ic_keyboard_search)
            setColorFilter(palette.KEYBOARD_MUTED)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            // The icon is hidden from accessibility because the label carries the field
            // description.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        addView(searchIcon, LayoutParams(dp(SEARCH_ICON_SIZE_DP), dp(SEARCH_ICON_SIZE_DP)).apply {
            marginEnd = dp(8)
        })

        // A zero width with weight 1 lets the label take all space left between the icon and the
        // clear button.
        addView(TextView(context).apply {
            text = query.ifEmpty { PLACEHOLDER }
            textSize = 15f
            setTextColor(if (query.isEmpty()) palette.KEYBOARD_MUTED else palette.KEYBOARD_INK)
            gravity = Gravity.CENTER_VERTICAL
            includeFontPadding = false
            isSingleLine = true
            contentDescription = FIELD_DESCRIPTION
            isClickable = true
            isFocusable = true
            setOnClickListener { onFocus() }
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        // The 32 dp touch target minus 7 dp padding per side leaves an 18 dp glyph, the same size
        // as the search icon.
        if (query.isNotEmpty()) {
            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_keyboard_close)
                setColorFilter(palette.KEYBOARD_MUTED)
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                contentDescription = CLEAR_DESCRIPTION
                isClickable = true
                isFocusable = true
                setOnClickListener { onClear() }
                val padding = dp(CLEAR_ICON_PADDING_DP)
                setPadding(padding, padding, padding, padding)
            }, LayoutParams(dp(CLEAR_TARGET_SIZE_DP), dp(CLEAR_TARGET_SIZE_DP)).apply {
                marginStart = dp(6)
            })
        }
    }

    /**
     * Rounds to the nearest pixel: for example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        const val PLACEHOLDER = "搜索表情"
        const val CLEAR_DESCRIPTION = "清除搜索"
        const val FIELD_DESCRIPTION = "表情搜索框"

        private const val RADIUS_DP = 10
        private const val SEARCH_ICON_SIZE_DP = 18
        private const val CLEAR_TARGET_SIZE_DP = 32
        private const val CLEAR_ICON_PADDING_DP = 7
    }
}
