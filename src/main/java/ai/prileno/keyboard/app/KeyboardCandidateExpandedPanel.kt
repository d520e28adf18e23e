/*
 * Expanded candidate panel layout; KeyboardCandidatePanelPlan.expandedPanel fills every field from
 * its constants and wrapped rows.
 */
package ai.prileno.keyboard.app

data class KeyboardCandidateExpandedPanel(
    val rows: List<List<KeyboardCandidateChoice>>,
    val maxColumns: Int,
    val rowHeightDp: Float,
    val verticalPaddingDp: Float,
    val panelHeightDp: Float,
    val maximumCandidateCount: Int,
    val canScroll: Boolean,
)
