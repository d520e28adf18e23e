/*
 * Outcome of clearing the override, either Cleared or Unavailable.
 */
package ai.prileno.keyboard.app

sealed interface InternalHelpReplyOverrideClearResult {
    data object Cleared : InternalHelpReplyOverrideClearResult
    data object Unavailable : InternalHelpReplyOverrideClearResult
}
