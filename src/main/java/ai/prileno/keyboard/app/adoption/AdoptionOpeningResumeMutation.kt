/*
 * Describes a change to stored resume state: nothing, store the given checkpoint, or delete the
 * entry for a reference.
 */
package ai.prileno.keyboard.app.adoption

sealed interface AdoptionOpeningResumeMutation {
    data object None : AdoptionOpeningResumeMutation

    data class UpsertImpressed(
        val checkpoint: AdoptionOpeningResumeCheckpoint,
    ) : AdoptionOpeningResumeMutation

    data class DeleteExpected(
        val reference: AdoptionOpeningResumeReference,
    ) : AdoptionOpeningResumeMutation
}
