/*
 * Describes one change to stored live content: nothing, storing a checkpoint, deleting a single
 * reference, or erasing the whole scope.
 */
package ai.prileno.keyboard.app.adoption

sealed interface AdoptionLiveContentMutation {
    data object None : AdoptionLiveContentMutation

    data class UpsertInserted(
        val checkpoint: AdoptionLiveContentCheckpoint,
    ) : AdoptionLiveContentMutation

    data class DeleteExpected(
        val reference: AdoptionLiveContentReference,
        val documentFenceFingerprint: String,
        val reason: AdoptionLiveContentDeleteReason,
    ) : AdoptionLiveContentMutation {
        /**
         * A delete is only valid with an hmac:v1: fence fingerprint.
         */
        init {
            requireLiveContentFingerprint(
                "documentFenceFingerprint",
                documentFenceFingerprint,
            )
        }
    }

    data object DeleteScopeConfirmedErasure : AdoptionLiveContentMutation
}
