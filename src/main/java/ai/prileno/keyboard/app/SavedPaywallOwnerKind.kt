/*
 * Two states a saved paywall owner can take: pending or active.
 */
package ai.prileno.keyboard.app

private enum class SavedPaywallOwnerKind { Pending, Active }
