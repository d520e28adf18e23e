/*
 * Bundles a membership snapshot for the keyboard: authority scope, snapshot ID, products, and two
 * flags that default to false.
 */
package ai.prileno.keyboard.app

internal data class KeyboardMembershipPublication(
    val authorityScope: AndroidMembershipAuthorityScope,
    val displaySnapshotID: String,
    val products: List<AndroidMembershipProduct>,
    val hasAnyAutoRenewingSubscription: Boolean = false,
    val dailyFreeAllowanceAvailable: Boolean = false,
)
