package ai.prileno.keyboard.app.adoption

/** Delivery health posture, with its wire value. */
enum class AdoptionDeliveryHealth(val wireValue: String) {
    /**
     * Each posture has a snake_case wireValue that is independent of the constant name.
     */
    Idle("idle"),
    Queued("queued"),
    RetryScheduled("retry_scheduled"),
    Rejected("rejected"),
    ScopeMismatch("scope_mismatch"),
}
