/*
 * Builds a snapshot of reply templates from a JSON body plus header metadata that has already been
 * parsed, then checks the combination. fromJson throws only on structural gaps, while blank text
 * fields and a wrong schema version pass through to isValid.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.jsonObject

data class HelpReplyTemplateSnapshot(
    val schemaVersion: Int,
    val items: List<HelpReplyTemplate>,
    val layoutNamespace: String,
    val systemPolicyEpoch: Long,
    val preferenceRevision: Long,
    val emptyReason: HelpReplyTemplateEmptyReason? = null,
) {
    companion object {
        const val CURRENT_SCHEMA_VERSION: Int = 1

        fun fromJson(raw: String, responseMetadata: HelpReplyTemplateResponseMetadata): HelpReplyTemplateSnapshot {
            // jsonObject throws when the root is not a JSON object.
            val root = agentJson.parseToJsonElement(raw).jsonObject
            // A missing schemaVersion becomes 0, which isValid then rejects.
            return HelpReplyTemplateSnapshot(
                schemaVersion = root.int("schemaVersion") ?: 0,
                items = requireNotNull(root.array("items")).map { element ->
                    val item = element.jsonObject
                    // Modes are trimmed here, so isValid judges the trimmed text.
                    val supportedReplyCountModes = requireNotNull(item.array("supportedReplyCountModes"))
                        .map { it.requiredTemplateString().trim() }
                    HelpReplyTemplate(
                        id = item.templateString("id").orEmpty(),
                        displayName = item.templateString("displayName").orEmpty(),
                        emoji = item.templateString("emoji").orEmpty(),
                        supportsMultipleReplies = requireNotNull(item.bool("supportsMultipleReplies")),
                        supportedReplyCountModes = supportedReplyCountModes,
                    )
                },
                layoutNamespace = responseMetadata.layoutNamespace,
                systemPolicyEpoch = responseMetadata.systemPolicyEpoch,
                preferenceRevision = responseMetadata.preferenceRevision,
                emptyReason = responseMetadata.emptyReason,
            )
        }
    }

    /**
     * Duplicate ids fail: two items with id "a" give 1 distinct id for 2 items. The last two terms
     * require an empty list to carry an emptyReason and a non-empty list to have none.
     */
    fun isValid(): Boolean {
        return schemaVersion == CURRENT_SCHEMA_VERSION &&
            items.all { it.isValid() } &&
            items.map { it.id }.distinct().size == items.size &&
            layoutNamespace == "keyboard_help_reply" &&
            systemPolicyEpoch >= 0L &&
            preferenceRevision >= 0L &&
            (items.isNotEmpty() || emptyReason != null) &&
            (items.isEmpty() || emptyReason == null)
    }
}
