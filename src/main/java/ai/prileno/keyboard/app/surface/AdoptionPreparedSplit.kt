/*
 * Pairs a split send token with its first segment token as one prepared value.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.core.AdoptionSplitSegmentToken
import ai.prileno.keyboard.core.AdoptionSplitSendToken

internal data class AdoptionPreparedSplit(
    val split: AdoptionSplitSendToken,
    val firstSegment: AdoptionSplitSegmentToken,
)
