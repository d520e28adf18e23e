package ai.prileno.keyboard.app.adoption

/** Capture queue posture, with its wire value. */
enum class AdoptionCaptureHealth(val wireValue: String) {
    /**
     * Serialize wireValue, not the name; the strings are independent of the constant names.
     */
    Unobserved("unobserved"),
    NotEnqueued("not_enqueued"),
    Queued("queued"),
}
