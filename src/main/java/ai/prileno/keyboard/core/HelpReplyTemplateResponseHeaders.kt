/*
 * Reads the template response headers through a lookup supplied by the caller and turns them into
 * checked metadata. It throws IllegalArgumentException when a required value is missing or
 * malformed.
 */
package ai.prileno.keyboard.core

object HelpReplyTemplateResponseHeaders {
    const val LAYOUT_NAMESPACE: String = "X-Template-Layout-Namespace"
    const val SYSTEM_POLICY_EPOCH: String = "X-Template-System-Policy-Epoch"
    const val PREFERENCE_REVISION: String = "X-Template-Preference-Revision"
    const val EMPTY_REASON: String = "X-Template-Empty-Reason"

    /**
     * value returns a header's raw text or null, and a blank value counts as absent after
     * trimming.
     */
    fun parse(value: (String) -> String?): HelpReplyTemplateResponseMetadata {
        val layoutNamespace = value(LAYOUT_NAMESPACE)?.trim()?.takeIf { it.isNotEmpty() }
        val policyEpochRaw = value(SYSTEM_POLICY_EPOCH)?.trim()?.takeIf { it.isNotEmpty() }
        val preferenceRevisionRaw = value(PREFERENCE_REVISION)?.trim()?.takeIf { it.isNotEmpty() }
        val emptyReasonRaw = value(EMPTY_REASON)?.trim()?.takeIf { it.isNotEmpty() }
        // Numbers must parse as Long and be non-negative, so "-1" or "abc" become null and fail
        // the check below.
        val systemPolicyEpoch = policyEpochRaw?.toLongOrNull()?.takeIf { it >= 0L }
        val preferenceRevision = preferenceRevisionRaw?.toLongOrNull()?.takeIf { it >= 0L }
        val emptyReason = emptyReasonRaw?.let { HelpReplyTemplateEmptyReason.fromWireValue(it) }

        // Once this passes, the three values are smart-cast to non-null for the constructor.
        require(
            layoutNamespace == "keyboard_help_reply" &&
                systemPolicyEpoch != null &&
                preferenceRevision != null,
        )
        // An empty-reason header that is present but not a known wire value is rejected rather
        // than dropped.
        require(emptyReasonRaw == null || emptyReason != null)
        return HelpReplyTemplateResponseMetadata(
            layoutNamespace = layoutNamespace,
            systemPolicyEpoch = systemPolicyEpoch,
            preferenceRevision = preferenceRevision,
            emptyReason = emptyReason,
        )
    }
}
