/*
 * Closed set of activation states for the help-reply override, so a when over it needs no else
 * branch.
 */
package ai.prileno.keyboard.app

sealed interface InternalHelpReplyOverrideActivation {
    data object Disabled : InternalHelpReplyOverrideActivation
    data object Enabled : InternalHelpReplyOverrideActivation
    data object Unavailable : InternalHelpReplyOverrideActivation
}
