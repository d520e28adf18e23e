/*
 * Ties each mode to its required reply count: one or three.
 */
package ai.prileno.keyboard.app

enum class InternalHelpReplyOverrideMode(
    val requiredReplyCount: Int,
) {
    Single(requiredReplyCount = 1),
    Multiple(requiredReplyCount = 3),
}
