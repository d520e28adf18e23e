/*
 * A request counts as current only when both its scope and sequence match the live ones. A null
 * current scope never matches.
 */
package ai.prileno.keyboard.app

internal object TemplateLayoutRequestGuard {
    fun isCurrent(
        expectedScope: HelpReplyTemplateCacheScope,
        currentScope: HelpReplyTemplateCacheScope?,
        expectedSequence: Long,
        currentSequence: Long,
    ): Boolean = expectedScope == currentScope && expectedSequence == currentSequence
}
