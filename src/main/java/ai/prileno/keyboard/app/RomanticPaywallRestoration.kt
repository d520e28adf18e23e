/*
 * Paywall state held for restoration, including whether the retention offer was already presented.
 */
package ai.prileno.keyboard.app

internal data class RomanticPaywallRestoration(
    val authorityScope: AndroidMembershipAuthorityScope,
    val selectedPlanId: String,
    val stage: RomanticPaywallStage,
    val retentionPresented: Boolean,
)
