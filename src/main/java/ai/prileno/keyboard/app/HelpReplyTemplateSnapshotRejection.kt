/*
 * Reasons why saving a template snapshot can be refused.
 */
package ai.prileno.keyboard.app

internal enum class HelpReplyTemplateSnapshotRejection {
    InvalidScope,
    InvalidSnapshot,
    NamespaceMismatch,
    ScopeChanged,
    StaleVersion,
    IncomparableVersion,
}
