/*
 * A plain value holding an owner, a request id and a request time in milliseconds.
 */
package ai.prileno.keyboard.app

data class OpeningPickerReturnMarker(
    val owner: String,
    val requestId: String,
    val requestedAtMs: Long,
)
