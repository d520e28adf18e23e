/*
 * Two variants, Release and Retain, settle an attempt. Both override the shared permit, so callers
 * can read it without matching the variant.
 */
package ai.prileno.keyboard.app.adoption

/**
 * Settlement of an HTTP attempt made under [permit].
 */
sealed interface AdoptionDrainHttpAttemptSettlement {
    val permit: AdoptionDrainHttpAttemptPermit

    data class Release(
        override val permit: AdoptionDrainHttpAttemptPermit,
    ) : AdoptionDrainHttpAttemptSettlement

    data class Retain(
        override val permit: AdoptionDrainHttpAttemptPermit,
    ) : AdoptionDrainHttpAttemptSettlement
}
