/*
 * Holds the popup layout values computed by CommaPeriodKeyPlan.popupPresentation, with lengths in
 * dp and font sizes kept on each option.
 */
package ai.prileno.keyboard.app

/**
 * As built by CommaPeriodKeyPlan, stemOffsetDp is the negation of horizontalOffsetDp.
 */
internal data class CommaPeriodPopupPresentation(
    val options: List<KeyboardPopupOption>,
    val selectedValue: String,
    val anchorValue: String,
    val alignment: KeyboardPopupAlignment,
    val bodyWidthDp: Float,
    val totalHeightDp: Float,
    val bodyHeightDp: Float,
    val optionWidthDp: Float,
    val optionSpacingDp: Float,
    val selectionHeightDp: Float,
    val selectionCornerRadiusDp: Float,
    val stemWidthDp: Float,
    val cornerRadiusDp: Float,
    val stemCornerRadiusDp: Float,
    val verticalOffsetDp: Float,
    val horizontalOffsetDp: Float,
    val stemOffsetDp: Float,
)
