/*
 * Only module code can build or read this bundle of failed segment, operation and text to restore.
 */
package ai.prileno.keyboard.core

class AdoptionOperationRollbackToken internal constructor(
    internal val failedSegment: AdoptionSplitSegmentToken,
    internal val operationId: String,
    internal val restoredText: String,
    internal val restoredTextFingerprint: String,
)
