/*
 * AkUi is the app's shared styling toolkit. It holds a light and a dark palette of packed ARGB
 * colours, picks one from the saved theme preference or the system night mode, and builds rounded
 * drawables, buttons, text, cards, rows and dividers from it. The view factories call
 * palette(context) each time they run, and palette(context) reads the preference afresh. So a view
 * keeps the colours that were current when it was built, and views already on screen do not
 * repaint when the preference or system mode changes. The top-level constants repeat Light values
 * and never follow dark mode.
 */
package ai.prileno.keyboard.app

import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Stateless singleton; every function takes a Context or Configuration, so it can be called from
 * any thread that may build views.
 */
internal object AkUi {
    /**
     * Light values; the top-level constants below repeat a subset of these numbers, so a change
     * here must be mirrored there to keep them equal.
     */
    val Light: Palette = Palette(
        isDark = false,
        BACKGROUND = 0xFFFBFBFB.toInt(),
        APP_GRADIENT_TOP = 0xFFF1FAFE.toInt(),
        APP_GRADIENT_BOTTOM = 0xFFF6FBFE.toInt(),
        SURFACE = 0xFFFFFFFF.toInt(),
        SURFACE_2 = 0xFFF4F4F4.toInt(),
        SURFACE_3 = 0xFFF8FAFB.toInt(),
        SURFACE_GLASS = 0xEFFFFFFF.toInt(),
        SURFACE_GLASS_STRONG = 0xF7FFFFFF.toInt(),
        INK = 0xFF0A0A0A.toInt(),
        INK_2 = 0xFF1F1F1F.toInt(),
        MUTED = 0xFF6B6B6B.toInt(),
        MUTED_2 = 0xFFA0A0A0.toInt(),
        LINE = 0x1F000000,
        ON_ACCENT = 0xFFFFFFFF.toInt(),
        ON_DARK = 0xFFFFFFFF.toInt(),
        ON_INK = 0xFFFFFFFF.toInt(),
        CONTROL_OFF = 0xFFD4D7DB.toInt(),
        HIGHLIGHT = 0xFFE7F0FF.toInt(),
        SHADOW = 0x12000000,
        TRANSPARENT = 0x00000000,
        KEYBOARD_BG = 0xFFE4F0F5.toInt(),
        SYSTEM_KEYBOARD_SURFACE = 0x73DFE3E4,
        KEY = 0xFFFFFFFF.toInt(),
        KEY_PRESSED = 0xFFEEF2F6.toInt(),
        UTILITY_KEY = 0xFFB6BEC9.toInt(),
        UTILITY_KEY_PRESSED = 0xFFAAB4C0.toInt(),
        KEYBOARD_INK = 0xFF171C24.toInt(),
        KEYBOARD_MUTED = 0xFF697180.toInt(),
        KEYBOARD_STROKE = 0xF2BFD3E5.toInt(),
        KEYBOARD_CARD = 0xEFFFFFFF.toInt(),
        KEYBOARD_CARD_PRESSED = 0xFFE7F0FF.toInt(),
        KEYBOARD_CHIP = 0xC2FFFFFF.toInt(),
        KEYBOARD_PILL = 0xC7FFFFFF.toInt(),
        KEYBOARD_GHOST = 0x66FFFFFF,
        KEYBOARD_CLOSE = 0x99FFFFFF.toInt(),
        ACCENT = 0xFF1E63E9.toInt(),
        ACCENT_PRESSED = 0xFF1558D6.toInt(),
        ACCENT_SOFT = 0xFFDDEBFF.toInt(),
        WARNING = 0xFFB45309.toInt(),
        DANGER = 0xFFE25555.toInt(),
        DANGER_SOFT = 0xFFFFF0F6.toInt()
    )

    /**
     * Dark values; ON_ACCENT and ON_INK are dark here because ACCENT and INK are light, the
     * reverse of Light.
     */
    val Dark: Palette = Palette(
        isDark = true,
        BACKGROUND = 0xFF11151B.toInt(),
        APP_GRADIENT_TOP = 0xFF121B24.toInt(),
        APP_GRADIENT_BOTTOM = 0xFF151A22.toInt(),
        SURFACE = 0xFF1E242D.toInt(),
        SURFACE_2 = 0xFF252C36.toInt(),
        SURFACE_3 = 0xFF2C3440.toInt(),
        SURFACE_GLASS = 0xF21E242D.toInt(),
        SURFACE_GLASS_STRONG = 0xFA252C36.toInt(),
        INK = 0xFFF4F7FB.toInt(),
        INK_2 = 0xFFE7ECF3.toInt(),
        MUTED = 0xFFA8B0BE.toInt(),
        MUTED_2 = 0xFF9CA6B4.toInt(),
        LINE = 0x33FFFFFF,
        ON_ACCENT = 0xFF171C24.toInt(),
        ON_DARK = 0xFFFFFFFF.toInt(),
        ON_INK = 0xFF171C24.toInt(),
        CONTROL_OFF = 0xFF4A5360.toInt(),
        HIGHLIGHT = 0xFF273C57.toInt(),
        SHADOW = 0x66000000,
        TRANSPARENT = 0x00000000,
        KEYBOARD_BG = 0xFF171B22.toInt(),
        SYSTEM_KEYBOARD_SURFACE = 0xD1111419.toInt(),
        KEY = 0xFF2C323D.toInt(),
        KEY_PRESSED = 0xFF383F4C.toInt(),
        UTILITY_KEY = 0xFF454C58.toInt(),
        UTILITY_KEY_PRESSED = 0xFF555D6A.toInt(),
        KEYBOARD_INK = 0xFFF4F7FB.toInt(),
        KEYBOARD_MUTED = 0xFFA8B0BE.toInt(),
        KEYBOARD_STROKE = 0xF24B5565.toInt(),
        KEYBOARD_CARD = 0xF2252C36.toInt(),
        KEYBOARD_CARD_PRESSED = 0xFF334255.toInt(),
        KEYBOARD_CHIP = 0xE62C3440.toInt(),
        KEYBOARD_PILL = 0xF22C3440.toInt(),
        KEYBOARD_GHOST = 0x663D4654,
        KEYBOARD_CLOSE = 0xCC343C48.toInt(),
        ACCENT = 0xFF6EA8FF.toInt(),
        ACCENT_PRESSED = 0xFF5E94E8.toInt(),
        ACCENT_SOFT = 0xFF213B61.toInt(),
        WARNING = 0xFFFFB866.toInt(),
        DANGER = 0xFFFF7B7B.toInt(),
        DANGER_SOFT = 0xFF43252E.toInt()
    )

    /**
     * Each colour is an ARGB Int as taken by setColor and setTextColor; high-alpha literals need
     * toInt() because they exceed Int range as written. isDark is read by themedDrawable and
     * primaryButton to branch, not just for colours.
     */
    data class Palette(
        val isDark: Boolean,
        val BACKGROUND: Int,
        val APP_GRADIENT_TOP: Int,
        val APP_GRADIENT_BOTTOM: Int,
        val SURFACE: Int,
        val SURFACE_2: Int,
        val SURFACE_3: Int,
        val SURFACE_GLASS: Int,
        val SURFACE_GLASS_STRONG: Int,
        val INK: Int,
        val INK_2: Int,
        val MUTED: Int,
        val MUTED_2: Int,
        val LINE: Int,
        val ON_ACCENT: Int,
        val ON_DARK: Int,
        val ON_INK: Int,
        val CONTROL_OFF: Int,
        val HIGHLIGHT: Int,
        val SHADOW: Int,
        val TRANSPARENT: Int,
        val KEYBOARD_BG: Int,
        val SYSTEM_KEYBOARD_SURFACE: Int,
        val KEY: Int,
        val KEY_PRESSED: Int,
        val UTILITY_KEY: Int,
        val UTILITY_KEY_PRESSED: Int,
        val KEYBOARD_INK: Int,
        val KEYBOARD_MUTED: Int,
        val KEYBOARD_STROKE: Int,
        val KEYBOARD_CARD: Int,
        val KEYBOARD_CARD_PRESSED: Int,
        val KEYBOARD_CHIP: Int,
        val KEYBOARD_PILL: Int,
        val KEYBOARD_GHOST: Int,
        val KEYBOARD_CLOSE: Int,
        val ACCENT: Int,
        val ACCENT_PRESSED: Int,
        val ACCENT_SOFT: Int,
        val WARNING: Int,
        val DANGER: Int,
        val DANGER_SOFT: Int
    )

    /**
     * Compile-time copies of Light colours for code that needs a const; they stay light even when
     * Dark is active, so theme-aware code should read a Palette instead.
     */
    const val BACKGROUND: Int = 0xFFFBFBFB.toInt()
    const val APP_GRADIENT_TOP: Int = 0xFFF1FAFE.toInt()
    const val APP_GRADIENT_BOTTOM: Int = 0xFFF6FBFE.toInt()
    const val SURFACE: Int = 0xFFFFFFFF.toInt()
    const val SURFACE_2: Int = 0xFFF4F4F4.toInt()
    const val INK: Int = 0xFF0A0A0A.toInt()
    const val INK_2: Int = 0xFF1F1F1F.toInt()
    const val MUTED: Int = 0xFF6B6B6B.toInt()
    const val MUTED_2: Int = 0xFFA0A0A0.toInt()
    const val LINE: Int = 0x1F000000
    const val ACCENT: Int = 0xFF1E63E9.toInt()
    const val ACCENT_SOFT: Int = 0xFFDDEBFF.toInt()
    const val WARNING: Int = 0xFFB45309.toInt()
    const val KEYBOARD_BG: Int = 0xFFE4F0F5.toInt()
    const val SYSTEM_KEYBOARD_SURFACE: Int = 0x73DFE3E4
    const val KEY: Int = 0xFFFFFFFF.toInt()
    const val KEY_PRESSED: Int = 0xFFEEF2F6.toInt()
    const val UTILITY_KEY: Int = 0xFFB6BEC9.toInt()
    const val UTILITY_KEY_PRESSED: Int = 0xFFAAB4C0.toInt()
    const val KEYBOARD_INK: Int = 0xFF171C24.toInt()
    const val KEYBOARD_MUTED: Int = 0xFF697180.toInt()
    const val KEYBOARD_STROKE: Int = 0xF2BFD3E5.toInt()

    /**
     * Resolves from the saved preference on every call, so the result reflects the latest
     * preference without caching.
     */
    fun palette(context: Context): Palette {
        return palette(context.resources.configuration, AppPrefs.themePreference(AppPrefs.prefs(context)))
    }

    /**
     * Ignores the saved preference entirely and follows only the night bits of the given
     * configuration.
     */
    fun palette(configuration: Configuration): Palette = palette(configuration, AndroidThemePreference.FollowSystem)

    fun palette(
        configuration: Configuration,
        preference: AndroidThemePreference
    ): Palette {
        return when (preference) {
            // FollowSystem defers to isDark, so an undefined night mode resolves to Light.
            AndroidThemePreference.FollowSystem -> if (isDark(configuration)) Dark else Light
            AndroidThemePreference.Light -> Light
            AndroidThemePreference.Dark -> Dark
        }
    }

    /**
     * Only the night bits are compared; UI_MODE_NIGHT_UNDEFINED and UI_MODE_NIGHT_NO both give
     * false.
     */
    fun isDark(configuration: Configuration): Boolean =
        (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    /**
     * Resource qualifiers such as night variants are resolved from the context's configuration,
     * which tracks the system mode, not the app preference. For example, with the system dark and
     * the preference Light, current is dark and desired is false. A copied configuration with
     * NIGHT_NO is then used, so the light variant of the drawable loads.
     */
    fun themedDrawable(
        context: Context,
        resourceId: Int
    ): Drawable? {
        val current = context.resources.configuration
        val desired = palette(context).isDark
        // Load the drawable under the app's chosen night mode when it differs from the system one.
        val resolved = if (isDark(current) == desired) {
            // Modes already agree, so the original context resolves the right variant without
            // creating a new one.
            context
        } else {
            val themedConfiguration = Configuration(current).apply {
                // Clears only the night bits and keeps the UI mode type bits such as car or
                // television, then sets the desired night flag.
                uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
                    if (desired) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
            }
            context.createConfigurationContext(themedConfiguration)
        }
        return resolved.getDrawable(resourceId)
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; at density 2.75, dp(18) gives
     * 49.5 + 0.5 = 50 px.
     */
    fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    fun Context.roundedDrawable(
        color: Int,
        radiusDp: Int,
        strokeColor: Int? = null,
        strokeWidthDp: Int = 1
    ): GradientDrawable {
        // A fresh drawable per call, so callers can recolour or resize it without affecting
        // others; the stroke is drawn only when a colour is passed and defaults to 1 dp wide.
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radiusDp).toFloat()
            if (strokeColor != null) setStroke(dp(strokeWidthDp), strokeColor)
        }
    }

    /**
     * Top-to-bottom blend of the two app gradient colours of the palette active at call time.
     */
    fun Context.verticalGradient(): GradientDrawable {
        val palette = palette(this)
        return GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(palette.APP_GRADIENT_TOP, palette.APP_GRADIENT_BOTTOM)
        )
    }

    fun Context.buttonBackground(
        normal: Int,
        pressed: Int,
        radiusDp: Int,
        strokeColor: Int? = null
    ): StateListDrawable {
        // Both states share radius and stroke so the shape does not jump when pressed; only the
        // fill changes.
        val pressedDrawable = roundedDrawable(pressed, radiusDp, strokeColor)
        val normalDrawable = roundedDrawable(normal, radiusDp, strokeColor)
        return StateListDrawable().apply {
            // StateListDrawable uses the first matching entry, and the empty state set matches
            // everything. The pressed entry must be added first, or the pressed fill would never
            // show.
            addState(intArrayOf(android.R.attr.state_pressed), pressedDrawable)
            addState(intArrayOf(), normalDrawable)
        }
    }

    /**
     * The default colour is evaluated per call from the current palette, not once at class load.
     */
    fun text(
        context: Context,
        value: String,
        sizeSp: Float,
        color: Int = palette(context).INK,
        weight: Int = Typeface.NORMAL
    ): TextView {
        return TextView(context).apply {
            text = value
            textSize = sizeSp
            setTextColor(color)
            setTypeface(Typeface.create(Typeface.DEFAULT, weight))
            // Keeps the font's extra top and bottom padding, so text height includes ascent room.
            includeFontPadding = true
        }
    }

    fun primaryButton(
        context: Context,
        label: String,
        action: () -> Unit
    ): Button {
        return Button(context).apply {
            text = label
            contentDescription = label
            textSize = 14f
            setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
            val palette = palette(context)
            setTextColor(palette.ON_ACCENT)
            isAllCaps = false
            // Dark uses the accent fill; Light uses INK with a pressed fill of the same ink at DD
            // alpha, slightly translucent.
            background = if (palette.isDark) {
                context.buttonBackground(palette.ACCENT, palette.ACCENT_PRESSED, 16)
            } else {
                context.buttonBackground(palette.INK, 0xDD0A0A0A.toInt(), 16)
            }
            // Zeroing the platform Button minimums lets the caller's layout params and the
            // horizontal padding alone decide the size; vertical padding is 0 for that reason.
            minHeight = 0
            minWidth = 0
            setPadding(context.dp(18), 0, context.dp(18), 0)
            // The lambda is wrapped so the action ignores the clicked view.
            setOnClickListener { action() }
        }
    }

    fun secondaryButton(
        context: Context,
        label: String,
        action: () -> Unit
    ): Button {
        return Button(context).apply {
            text = label
            contentDescription = label
            textSize = 14f
            setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
            val palette = palette(context)
            setTextColor(palette.INK)
            isAllCaps = false
            // Light surface with a hairline stroke, pressing darkens to SURFACE_2; radius 14
            // versus 16 for the primary button.
            background = context.buttonBackground(
                normal = palette.SURFACE,
                pressed = palette.SURFACE_2,
                radiusDp = 14,
                strokeColor = palette.LINE
            )
            minHeight = 0
            minWidth = 0
            setPadding(context.dp(14), 0, context.dp(14), 0)
            setOnClickListener { action() }
        }
    }

    fun iconBadge(
        context: Context,
        label: String,
        color: Int,
        backgroundColor: Int
    ): TextView {
        // Bold 20sp label centred on a 14 dp rounded fill; callers set its size, as row() does
        // with 36 dp.
        return text(context, label, 20f, color, Typeface.BOLD).apply {
            gravity = Gravity.CENTER
            background = context.roundedDrawable(backgroundColor, 14)
        }
    }

    /**
     * Vertical container with SURFACE fill, LINE border and 4 dp elevation for a shadow; radius is
     * in dp.
     */
    fun card(context: Context, radius: Int = 16): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val palette = palette(context)
            background = context.roundedDrawable(palette.SURFACE, radius, palette.LINE)
            elevation = context.dp(4).toFloat()
        }
    }

    fun row(
        context: Context,
        title: String,
        subtitle: String? = null,
        icon: String? = null,
        trailing: String? = null
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val palette = palette(context)
            setPadding(context.dp(16), context.dp(12), context.dp(16), context.dp(12))
            minimumHeight = context.dp(58)
            // The badge is added first so it sits at the leading edge, at a fixed 36 by 36 dp.
            if (icon != null) {
                addView(
                    iconBadge(context, icon, palette.INK_2, palette.SURFACE_2),
                    LinearLayout.LayoutParams(context.dp(36), context.dp(36))
                )
            }
            val labels = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // Leading padding only when a badge precedes the labels; trailing 12 dp keeps them
                // clear of the trailing text.
                setPadding(if (icon == null) 0 else context.dp(12), 0, context.dp(12), 0)
                addView(text(context, title, 15f, palette.INK, Typeface.BOLD))
                // Blank or null subtitles are skipped, so a title-only row is still centred
                // vertically within its 58 dp minimum.
                if (!subtitle.isNullOrBlank()) {
                    addView(text(context, subtitle, 13f, palette.MUTED))
                }
            }
            // Zero width with weight 1 makes the labels fill all space left over, pushing the
            // trailing text to the end edge.
            addView(labels, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            if (!trailing.isNullOrBlank()) {
                addView(text(context, trailing, 12f, palette.MUTED_2, Typeface.BOLD).apply {
                    gravity = Gravity.CENTER_VERTICAL
                })
            }
        }
    }

    /**
     * Height is 1 physical pixel, not dp. The 64 dp left margin equals row()'s 16 dp padding plus
     * the 36 dp badge plus the 12 dp label padding, so the line starts under row labels that have
     * an icon.
     */
    fun divider(context: Context): View {
        return View(context).apply {
            setBackgroundColor(palette(context).LINE)
            // Layout params are set here, so a parent adding it without params keeps this height
            // and these margins, as long as the parent is a LinearLayout.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1
            ).apply {
                leftMargin = context.dp(64)
                rightMargin = context.dp(16)
            }
        }
    }
}
