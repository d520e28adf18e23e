/*
 * Describes the picker launch in flight; the store completes it only on a full match.
 */
package ai.prileno.keyboard.app

data class OpeningPickerRequest(
    val requestId: String,
    val owner: String,
    val baseRevision: Int,
    val remainingCount: Int
)
