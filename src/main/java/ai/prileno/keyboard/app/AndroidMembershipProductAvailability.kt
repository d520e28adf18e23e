/*
 * Lists the three purchase states a membership product can be in.
 */
package ai.prileno.keyboard.app

internal enum class AndroidMembershipProductAvailability {
    Available,
    Unavailable,
    Owned
}
