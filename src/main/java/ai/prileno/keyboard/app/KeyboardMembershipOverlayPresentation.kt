/*
 * Bundles everything the membership overlay shows at one moment: plan options, the selected plan,
 * and the primary button's title, enabled flag and action. By default there is no status text,
 * spinner, skeleton titles or secondary button.
 */
package ai.prileno.keyboard.app

internal data class KeyboardMembershipOverlayPresentation(
    val title: String,
    val subtitle: String,
    val benefitsLine: String,
    val selectedPlanId: String,
    val options: List<KeyboardMembershipPlanOption>,
    val primaryActionTitle: String,
    val primaryActionEnabled: Boolean,
    val primaryAction: KeyboardMembershipPrimaryAction,
    val statusText: String? = null,
    val showsActivityIndicator: Boolean = false,
    val skeletonPlanTitles: List<String> = emptyList(),
    val secondaryActionTitle: String? = null,
)
