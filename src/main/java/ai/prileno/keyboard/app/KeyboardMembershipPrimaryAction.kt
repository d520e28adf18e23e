/*
 * Lists the actions the overlay's primary button can be bound to, including None.
 */
package ai.prileno.keyboard.app

internal enum class KeyboardMembershipPrimaryAction {
    Purchase,
    OpenApp,
    OpenAppUpdate,
    RetryRefresh,
    None,
}
