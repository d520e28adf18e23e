/*
 * Carries a prepare call's outcome, with a lease only when prepared.
 */
package ai.prileno.keyboard.app.surface

sealed interface HelpReplyAdoptionPrepareResult<out Lease> {
    /**
     * Typed with Nothing so the covariant parameter lets one object fit every lease type.
     */
    data object NotExpected : HelpReplyAdoptionPrepareResult<Nothing>
    data class MetadataUnavailable(val reason: HelpReplyAdoptionStorageFailure) : HelpReplyAdoptionPrepareResult<Nothing>
    data class Prepared<Lease>(val lease: Lease) : HelpReplyAdoptionPrepareResult<Lease>
}
