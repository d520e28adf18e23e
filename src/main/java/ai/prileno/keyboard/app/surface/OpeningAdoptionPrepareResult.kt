/*
 * Outcome of a prepare step: either a lease of type T, or the reason no lease was issued.
 */
package ai.prileno.keyboard.app.surface

sealed interface OpeningAdoptionPrepareResult<out T> {
    data class Prepared<T>(val lease: T) : OpeningAdoptionPrepareResult<T>

    /**
     * Typed Nothing, so it fits a result of any lease type.
     */
    data object NotAttributed : OpeningAdoptionPrepareResult<Nothing>

    data class MetadataUnavailable(
        val reason: OpeningAdoptionMetadataUnavailableReason
    ) : OpeningAdoptionPrepareResult<Nothing>
}
