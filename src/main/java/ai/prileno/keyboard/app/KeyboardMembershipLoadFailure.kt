/*
 * Lists four distinct reasons that loading a membership can fail.
 */
package ai.prileno.keyboard.app

enum class KeyboardMembershipLoadFailure {
    Unavailable,
    SignedOut,
    AuthorityChanged,
    UnsupportedCatalog,
}
