package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.OpeningPickerPendingResult
import ai.prileno.keyboard.app.OpeningPickerReturnMarker

/** Return marker and pending result prepared for a Help reply picker. */
data class PreparedHelpReplyPickerReturn(
    val returnMarker: OpeningPickerReturnMarker?,
    val pendingResult: OpeningPickerPendingResult?,
    val clearReturnRequest: Boolean,
)
