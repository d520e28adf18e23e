/*
 * Reasons an expedited drain can be refused, one per blocking condition.
 */
package ai.prileno.keyboard.app.adoption

enum class AdoptionDrainExpediteBlockedReason {
    NoNetwork,
    Cooldown,
    HttpBudget,
    LeaseActive,
    NoPendingRows,
}
