/*
 * The six owners that a pending notice can be attributed to.
 */
package ai.prileno.keyboard.app

internal enum class PendingNoticeOwner {
    Auth,
    SupportFeedback,
    DeveloperAction,
    ManualUpdate,
    MembershipPayment,
    TemplateLayout,
}
