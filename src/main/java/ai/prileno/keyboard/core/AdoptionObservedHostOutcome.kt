package ai.prileno.keyboard.core

/**
 * Outcome reported by the host for an observed action, with its wire value.
 */
enum class AdoptionObservedHostOutcome(val wireValue: String) {
    /**
     * Renaming a constant leaves its lowercase wire value unchanged.
     */
    Issued("issued"),
    Rejected("rejected"),
    Unknown("unknown"),
}
