/*
 * Plans the inline candidate strip and the expanded candidate grid from candidate texts. Every
 * method is stateless. choices gives each text an id. inlineStyle and
 * inlineAccessibilityDescription treat rank 0 as the primary candidate. expandedPanel caps the
 * list at 120, packs it into rows with the greedy scrollRowsFor, and sizes a four-row viewport
 * that scrolls when there are more rows.
 */
package ai.prileno.keyboard.app

object KeyboardCandidatePanelPlan {
    private const val COLLAPSED_VISIBLE_COUNT = 3
    private const val PRIMARY_TEXT_SIZE_SP = 19f
    private const val SECONDARY_TEXT_SIZE_SP = 19f
    private const val PRIMARY_HORIZONTAL_PADDING_DP = 12f
    private const val SECONDARY_HORIZONTAL_PADDING_DP = 6f
    private const val PRIMARY_HEIGHT_DP = 36f
    private const val SECONDARY_HEIGHT_DP = 32f
    private const val EXPANDED_MAX_COLUMNS = 6
    private const val EXPANDED_ROW_COUNT = 4
    private const val EXPANDED_MAXIMUM_CANDIDATE_COUNT = 120
    private const val EXPANDED_ROW_HEIGHT_DP = 52f
    private const val EXPANDED_PANEL_VERTICAL_PADDING_DP = 1f
    private const val EXPANDED_CANDIDATE_HORIZONTAL_PADDING_DP = 20f
    private const val EXPANDED_CANDIDATE_APPROX_CHAR_WIDTH_DP = 18f

    /**
     * The id joins the list index with the text's hash as unsigned hex, so equal texts at
     * different positions still get distinct ids.
     */
    fun choices(texts: List<String>): List<KeyboardCandidateChoice> =
        texts.mapIndexed { index, text ->
            KeyboardCandidateChoice(
                id = "candidate-$index-${text.hashCode().toUInt().toString(16)}",
                text = text,
            )
        }

    fun shouldShowExpand(candidates: List<String>): Boolean =
        candidates.isNotEmpty()

    /**
     * The raw input is shown only when there are no candidates.
     */
    fun statusLabel(input: String, hasCandidates: Boolean): String =
        if (hasCandidates) "" else input

    fun inlineStyle(rank: Int): KeyboardCandidateInlineStyle {
        val primary = rank == 0
        return KeyboardCandidateInlineStyle(
            isPrimary = primary,
            textSizeSp = if (primary) PRIMARY_TEXT_SIZE_SP else SECONDARY_TEXT_SIZE_SP,
            horizontalPaddingDp = if (primary) PRIMARY_HORIZONTAL_PADDING_DP else SECONDARY_HORIZONTAL_PADDING_DP,
            heightDp = if (primary) PRIMARY_HEIGHT_DP else SECONDARY_HEIGHT_DP,
        )
    }

    /**
     * Ranks are zero-based, so rank 1 is announced as the second candidate.
     */
    fun inlineAccessibilityDescription(rank: Int, text: String): String =
        if (rank == 0) "首选候选：$text" else "第${rank + 1}候选：$text"

    fun expandedPanel(
        candidates: List<KeyboardCandidateChoice>,
        availableWidthDp: Float,
    ): KeyboardCandidateExpandedPanel {
        val visibleCandidates = candidates
            .take(EXPANDED_MAXIMUM_CANDIDATE_COUNT)
        val rows = scrollRowsFor(visibleCandidates, availableWidthDp)

        // The height fits exactly four rows: 4 × 52 + 2 × 1 = 210 dp. canScroll marks that more
        // rows exist beyond those.
        return KeyboardCandidateExpandedPanel(
            rows = rows,
            maxColumns = EXPANDED_MAX_COLUMNS,
            rowHeightDp = EXPANDED_ROW_HEIGHT_DP,
            verticalPaddingDp = EXPANDED_PANEL_VERTICAL_PADDING_DP,
            panelHeightDp = EXPANDED_ROW_COUNT * EXPANDED_ROW_HEIGHT_DP +
                EXPANDED_PANEL_VERTICAL_PADDING_DP * 2,
            maximumCandidateCount = EXPANDED_MAXIMUM_CANDIDATE_COUNT,
            canScroll = rows.size > EXPANDED_ROW_COUNT,
        )
    }

    private fun scrollRowsFor(
        candidates: List<KeyboardCandidateChoice>,
        availableWidthDp: Float,
    ): List<List<KeyboardCandidateChoice>> {
        if (candidates.isEmpty()) return emptyList()
        // Without a usable width, fall back to fixed chunks of six, whatever the text lengths.
        if (availableWidthDp <= 0f) return candidates.chunked(EXPANDED_MAX_COLUMNS)

        return buildList<List<KeyboardCandidateChoice>> {
            val currentRow = mutableListOf<KeyboardCandidateChoice>()
            var currentWidthDp = 0f
            candidates.forEach { candidate ->
                val requiredWidthDp = expandedCandidateRequiredWidth(candidate.text)
                // The fit check sizes every cell to the widest so far. At 300 dp, 2-char texts
                // need 56 dp each. Five cells take 280 dp, but a sixth would need 336 dp, so it
                // starts a new row.
                val wouldFitWidth = currentRow.size + 1 <= EXPANDED_MAX_COLUMNS &&
                    (currentRow.size + 1) * maxOf(currentWidthDp, requiredWidthDp) <= availableWidthDp
                // The first candidate of a row is always placed, so a text wider than the panel
                // gets a row of its own.
                if (currentRow.isNotEmpty() && !wouldFitWidth) {
                    add(currentRow.toList())
                    currentRow.clear()
                    currentWidthDp = 0f
                }
                currentWidthDp = maxOf(currentWidthDp, requiredWidthDp)
                currentRow += candidate
            }
            if (currentRow.isNotEmpty()) add(currentRow.toList())
        }
    }

    /**
     * Estimates 18 dp per UTF-16 char plus 20 dp of padding; for example, 3 chars need 74 dp.
     */
    private fun expandedCandidateRequiredWidth(text: String): Float =
        text.length * EXPANDED_CANDIDATE_APPROX_CHAR_WIDTH_DP +
            EXPANDED_CANDIDATE_HORIZONTAL_PADDING_DP
}
