/*
 * Fixed behavior and layout settings for the help-reply overlay. They cover how source text is
 * captured, what triggers generation, how results reach the host, which utility buttons appear,
 * and sizes in dp and sp. The helpers pick button heights and labels for each utility action and
 * split template labels into rows.
 */
package ai.prileno.keyboard.app

internal object HelpReplyOverlaySpec {
    val sourceCaptureMode: HelpReplySourceCaptureMode = HelpReplySourceCaptureMode.ExplicitPaste
    val generationTrigger: HelpReplyGenerationTrigger = HelpReplyGenerationTrigger.TemplateSelection
    val resultPresentation: HelpReplyResultPresentation = HelpReplyResultPresentation.CommitToHost

    /**
     * List order is the order in which utility labels are returned.
     */
    val utilityActions = listOf(
        HelpReplyUtilityAction(id = "delete", fallbackLabel = "删除输入框内容"),
        HelpReplyUtilityAction(id = "clear", fallbackLabel = "清空"),
        HelpReplyUtilityAction(id = "send", fallbackLabel = "发送"),
    )

    const val SOURCE_FIELD_HEIGHT_DP = 51
    const val SOURCE_HEIGHT_DP = 55
    const val TOAST_RADIUS_DP = 12
    const val TOAST_TEXT_SIZE_SP = 13
    const val TOAST_MIN_HEIGHT_DP = 32
    const val TOAST_MAX_WIDTH_DP = 280
    const val SOURCE_PLACEHOLDER = "粘贴TA的话"
    const val GRID_UTILITY_HOST_HEIGHT_DP = 159
    const val CONTENT_BOTTOM_SPACING_DP = 4
    const val TEMPLATE_COLUMNS = 3
    /**
     * Nine templates, which fill three full rows.
     */
    const val INITIAL_VISIBLE_TEMPLATE_COUNT = TEMPLATE_COLUMNS * 3
    const val TEMPLATE_NEXT_ROW_PEEK_DP = 6
    const val SOURCE_GRID_SPACING_DP = 12
    const val KEY_COLUMN_SPACING_DP = 5
    const val KEY_ROW_SPACING_DP = 8
    const val TEMPLATE_BUTTON_HEIGHT_DP = 43
    /**
     * 43 * 3 + 8 * 2 = 145 dp, for three rows with two gaps.
     */
    const val TEMPLATE_THREE_ROW_HEIGHT_DP =
        TEMPLATE_BUTTON_HEIGHT_DP * 3 + KEY_ROW_SPACING_DP * 2
    /**
     * 145 + 8 + 6 = 159 dp, leaving a 6 dp peek of a fourth row below one more gap.
     */
    const val TEMPLATE_VIEWPORT_HEIGHT_DP =
        TEMPLATE_THREE_ROW_HEIGHT_DP + KEY_ROW_SPACING_DP + TEMPLATE_NEXT_ROW_PEEK_DP
    const val UTILITY_BUTTON_HEIGHT_DP = TEMPLATE_BUTTON_HEIGHT_DP
    const val UTILITY_SEND_BUTTON_HEIGHT_DP = 57
    const val UTILITY_COLUMN_CONTENT_HEIGHT_DP = 159
    /**
     * Works out to 159 dp, the same value as GRID_UTILITY_HOST_HEIGHT_DP and
     * UTILITY_COLUMN_CONTENT_HEIGHT_DP.
     */
    const val UTILITY_COLUMN_HOST_HEIGHT_DP = TEMPLATE_VIEWPORT_HEIGHT_DP
    const val UTILITY_WIDTH_DP = 54
    const val GRID_UTILITY_SPACING_DP = 9

    /**
     * Only the send action is taller, at 57 dp against 43 dp.
     */
    fun utilityButtonHeightDp(action: HelpReplyUtilityAction): Int =
        if (action.id == "send") UTILITY_SEND_BUTTON_HEIGHT_DP else UTILITY_BUTTON_HEIGHT_DP

    const val HEADER_SOURCE_SPACING_DP = 6

    /**
     * The send entry shows the caller's return key title; the other entries keep their fallback
     * labels.
     */
    fun utilityLabels(returnKeyTitle: String): List<String> = utilityActions.map { action ->
        if (action.id == "send") {
            returnKeyTitle
        } else {
            action.fallbackLabel
        }
    }

    /**
     * Seven labels give rows of 3, 3 and 1; only the last row can be short.
     */
    fun templateRows(labels: List<String>): List<List<String>> =
        labels.chunked(TEMPLATE_COLUMNS)
}
