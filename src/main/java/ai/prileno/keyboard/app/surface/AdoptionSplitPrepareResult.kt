package ai.prileno.keyboard.app.surface

/**
 * Typed result of preparing a split segment. Prepared carries the prepared value;
 * MetadataUnavailable carries the storage failure that prevented preparation.
 */
internal sealed interface AdoptionSplitPrepareResult<out Prepared> {
    data class Prepared<Prepared>(val value: Prepared) : AdoptionSplitPrepareResult<Prepared>
    /**
     * NotExpected and MetadataUnavailable are typed with Nothing, so they fit any Prepared type.
     */
    data object NotExpected : AdoptionSplitPrepareResult<Nothing>
    data class MetadataUnavailable(val reason: HelpReplyAdoptionStorageFailure) : AdoptionSplitPrepareResult<Nothing>
}
