/*
 * Holds fixed keyboard layout sizes, mostly dp integers. The text size is in sp, and a few T9
 * values are floats. Each is a plain literal, so no value here is computed from another.
 */
package ai.prileno.keyboard.app

internal object KeyboardTokens {
    const val STANDARD_KEY_COUNT = 10
    const val KEY_HEIGHT_DP = 53
    /**
     * Matches KEY_HEIGHT_DP 53 minus KEY_SHADOW_BLEED_DP 4. The two are separate literals, so
     * editing one does not update the other.
     */
    const val KEY_SURFACE_HEIGHT_DP = 49
    const val KEY_ROW_SPACING_DP = 4
    const val KEY_COLUMN_SPACING_DP = 7
    const val KEY_AREA_HORIZONTAL_INSET_DP = 3
    const val MIDDLE_ROW_HORIZONTAL_INSET_DP = 16
    const val THIRD_ROW_LETTER_HORIZONTAL_INSET_DP = 12
    const val UTILITY_KEY_WIDTH_DP = 42
    const val RETURN_KEY_WIDTH_DP = 77
    const val KEY_RADIUS_DP = 5
    const val KEY_SHADOW_BLEED_DP = 4
    const val BOTTOM_RAIL_HEIGHT_DP = 32
    const val BOTTOM_RAIL_CONTENT_HEIGHT_DP = 32
    const val COMMAND_ROW_TOP_SPACING_DP = 4
    const val FIRST_KEY_ROW_TOP_SPACING_DP = 8
    /**
     * Matches BASE_KEYBOARD_CONTENT_HEIGHT_DP 272 plus BOTTOM_SAFE_AREA_FALLBACK_DP 14.
     */
    const val STANDARD_KEYBOARD_HEIGHT_DP = 286
    /**
     * Matches 4 × 53 + 3 × 4 + 8 = 232, built from the key height, row spacing and first-row top
     * spacing tokens.
     */
    const val KEY_ROWS_HEIGHT_DP = 232
    /**
     * Matches KEY_ROWS_HEIGHT_DP 232 plus a 40 dp bar height, giving 272.
     */
    const val BASE_KEYBOARD_CONTENT_HEIGHT_DP = 272
    const val PHRASE_LIBRARY_KEYBOARD_HEIGHT_DP = 430
    const val SYMBOL_LETTERS_KEY_WIDTH_DP = 56
    const val FUNCTION_BAR_HEIGHT_DP = 40
    const val BOTTOM_SAFE_AREA_MIN_DP = 12
    const val BOTTOM_SAFE_AREA_MAX_DP = 24
    const val BOTTOM_SAFE_AREA_FALLBACK_DP = 14
    const val BOTTOM_ROW_SPACING_DP = 6

    // === T9 layout tokens ===
    const val T9_SYLLABLE_RAIL_VISIBLE_CELLS = 4
    const val T9_SYLLABLE_RAIL_GRID_GAP_DP = 7
    const val T9_SYLLABLE_RAIL_TEXT_SP = 15f
    const val T9_SYLLABLE_RAIL_FADE_DP = 20
    const val T9_SYLLABLE_RAIL_RADIUS_DP = 14f
    const val T9_SYLLABLE_RAIL_WIDTH_DP = 68
    const val T9_ACTION_COLUMN_WIDTH_DP = 68
    const val T9_BOTTOM_ROW_KEY_WIDTH_DP = 40f
    const val T9_BOTTOM_ROW_MIN_SPACE_WIDTH_DP = 40f

    // === Candidate strip ===
    const val CANDIDATE_HEIGHT_DP = 40
    const val CANDIDATE_EXPAND_WIDTH_DP = 36
    const val BRAND_ICON_DP = 24
    const val BRAND_CORNER_DP = 7
    const val FUNCTION_BAR_ACTION_WIDTH_DP = 34
    const val FUNCTION_PILL_HEIGHT_DP = 30
    const val FUNCTION_RADIUS_DP = 15
    const val T9_SYLLABLE_RAIL_DIVIDER_INSET_DP = 10f
}
