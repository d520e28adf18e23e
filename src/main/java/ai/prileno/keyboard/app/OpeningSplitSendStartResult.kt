/*
 * Exactly one of the two fields is non-null on every path in the split send plan.
 */
package ai.prileno.keyboard.app

data class OpeningSplitSendStartResult(
    val state: SplitSendPreviewState?,
    val message: String?,
)
