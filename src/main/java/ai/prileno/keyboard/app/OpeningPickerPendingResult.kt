/*
 * Outcome of a request: the request's four fields plus the chosen URIs.
 */
package ai.prileno.keyboard.app

data class OpeningPickerPendingResult(
    val requestId: String,
    val owner: String,
    val baseRevision: Int,
    val remainingCount: Int,
    val uris: List<String>
)
