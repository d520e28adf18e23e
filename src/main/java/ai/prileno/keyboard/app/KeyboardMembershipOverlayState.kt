/*
 * Holds the overlay's inputs: where it was opened from, the chosen plan id, an optional
 * publication and the load state. It starts idle from Settings with "lifetime" selected.
 */
package ai.prileno.keyboard.app

internal data class KeyboardMembershipOverlayState(
    val source: KeyboardMembershipSource = KeyboardMembershipSource.Settings,
    val selectedPlanId: String = "lifetime",
    val publication: KeyboardMembershipPublication? = null,
    val loadState: KeyboardMembershipLoadState = KeyboardMembershipLoadState.Idle,
) {
    /**
     * Recomputed on each read, so it always follows the current source.
     */
    val intentSource: String get() = source.intentSource
}
