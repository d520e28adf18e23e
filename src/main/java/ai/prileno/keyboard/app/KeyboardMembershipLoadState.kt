package ai.prileno.keyboard.app

/**
 * Where the keyboard's membership overlay stands in loading its plans.
 */
internal sealed interface KeyboardMembershipLoadState {
    data object Idle : KeyboardMembershipLoadState
    data object Loading : KeyboardMembershipLoadState
    data class Failed(val reason: KeyboardMembershipLoadFailure) : KeyboardMembershipLoadState
}
