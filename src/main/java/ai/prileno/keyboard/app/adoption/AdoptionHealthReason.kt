/*
 * Reasons carried by a health snapshot, each with the lowercase string that diagnosticFields
 * reports.
 */
package ai.prileno.keyboard.app.adoption

enum class AdoptionHealthReason(val wireValue: String) {
    None("none"),
    AuthenticationMissing("authentication_missing"),
    StorageFailure("storage_failure"),
    RetryableDeliveryFailure("retryable_delivery_failure"),
    PermanentRejection("permanent_rejection"),
    ScopeMismatch("scope_mismatch")
}
