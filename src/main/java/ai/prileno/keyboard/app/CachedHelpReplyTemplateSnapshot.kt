/*
 * Holds cached help reply templates along with their scope, fetch time, policy epoch, preference
 * revision and any empty reason, compared by value.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.HelpReplyTemplate
import ai.prileno.keyboard.core.HelpReplyTemplateEmptyReason

internal data class CachedHelpReplyTemplateSnapshot(
    val scope: HelpReplyTemplateCacheScope,
    val fetchedAtEpochMs: Long,
    val items: List<HelpReplyTemplate>,
    val systemPolicyEpoch: Long,
    val preferenceRevision: Long,
    val emptyReason: HelpReplyTemplateEmptyReason?,
)
