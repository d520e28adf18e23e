/*
 * Reasons a lane delivery ends Unavailable instead of Completed.
 */
package ai.prileno.keyboard.app.adoption

enum class AdoptionLaneUnavailableReason {
    BootstrapFailed,
    DeadlineExpiredBeforeStart,
    OwnerRetiredBeforeStart,
    LaneClosedBeforeStart,
    OperationFailed
}
