/*
 * Holds one template layout state read from JSON, checks that its parts agree, and converts it
 * into the keyboard's template snapshot. fromJson substitutes -1 for missing revisions and an
 * empty string for a missing namespace, so isValid rejects those later instead of the parser
 * throwing. Unknown enum values, missing arrays and a missing replayed flag do throw. isValid
 * rebuilds the effective list and the empty reason from layoutItems and compares them with the
 * stored values, so callers should check it before calling toKeyboardSnapshot.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.jsonObject

data class TemplateLayoutSnapshot(
    val layoutNamespace: String,
    val systemPolicyEpoch: Long,
    val catalogRevision: Long,
    val preferenceRevision: Long,
    val orderMode: TemplateLayoutOrderMode,
    val orderedTemplateIds: List<String>,
    val hiddenTemplateIds: List<String>,
    val layoutItems: List<TemplateLayoutItem>,
    val effectiveItems: List<HelpReplyTemplate>,
    val emptyReason: HelpReplyTemplateEmptyReason?,
    val replayed: Boolean,
) {
    /** True when ids, ordering, hidden/effective items and the empty reason all agree with [layoutItems]. */
    val isValid: Boolean
        get() = layoutNamespace == HELP_REPLY_TEMPLATE_LAYOUT_NAMESPACE &&
            systemPolicyEpoch >= 0L &&
            catalogRevision >= 0L &&
            preferenceRevision >= 0L &&
            orderedTemplateIds.isUniqueNonBlank() &&
            hiddenTemplateIds.isUniqueNonBlank() &&
            (orderMode != TemplateLayoutOrderMode.Platform || orderedTemplateIds.isEmpty()) &&
            layoutItems.all(TemplateLayoutItem::isValid) &&
            layoutItems.map(TemplateLayoutItem::templateId).isUniqueNonBlank() &&
            effectiveItems.all(HelpReplyTemplate::isValid) &&
            effectiveItems.map(HelpReplyTemplate::id).isUniqueNonBlank() &&
            layoutItems.mapTo(mutableSetOf(), TemplateLayoutItem::templateId)
                .containsAll(orderedTemplateIds + hiddenTemplateIds) &&
            (
                orderMode != TemplateLayoutOrderMode.Custom ||
                    layoutItems.take(orderedTemplateIds.size).map(
                        TemplateLayoutItem::templateId
                    ) == orderedTemplateIds
            ) &&
            layoutItems.filter(TemplateLayoutItem::hidden).map(TemplateLayoutItem::templateId)
                .toSet() == hiddenTemplateIds.toSet() &&
            layoutItems.filter(TemplateLayoutItem::effective).map { item ->
                HelpReplyTemplate(
                    id = item.templateId,
                    displayName = item.displayName,
                    emoji = item.emoji,
                    supportsMultipleReplies = item.supportsMultipleReplies,
                    supportedReplyCountModes = item.supportedReplyCountModes,
                )
            } == effectiveItems &&
            emptyReason == when {
                // Any effective item rules out an empty reason; otherwise the first matching case
                // wins.
                effectiveItems.isNotEmpty() -> null
                layoutItems.none(TemplateLayoutItem::published) ->
                    HelpReplyTemplateEmptyReason.NoPublished
                // A published, unhidden item that is still not effective counts as temporarily
                // unavailable. If some items are published but every published one is hidden, the
                // reason falls to UserHidden.
                layoutItems.any {
                    it.published && !it.hidden
                } -> HelpReplyTemplateEmptyReason.TemporarilyUnavailable
                else -> HelpReplyTemplateEmptyReason.UserHidden
            }

    /**
     * Only the effective items, namespace, policy epoch, preference revision and empty reason are
     * carried over, after the leading constant 1; catalogRevision, ordering, hidden ids and
     * replayed are dropped.
     */
    fun toKeyboardSnapshot(): HelpReplyTemplateSnapshot = HelpReplyTemplateSnapshot(
        1,
        effectiveItems,
        layoutNamespace,
        systemPolicyEpoch,
        preferenceRevision,
        emptyReason,
    )

    companion object {
        // This is the same value that isValid requires layoutNamespace to equal.
        const val LAYOUT_NAMESPACE = HELP_REPLY_TEMPLATE_LAYOUT_NAMESPACE

        fun fromJson(raw: String): TemplateLayoutSnapshot {
            val root = agentJson.parseToJsonElement(raw).jsonObject
            // A blank or whitespace-only emptyReason becomes null, while a non-blank value that is
            // not recognized throws.
            val reason = root.strictString("emptyReason")
                ?.trim()
                ?.takeIf(String::isNotEmpty)
                ?.let {
                    HelpReplyTemplateEmptyReason.fromWireValue(it)
                        ?: throw IllegalArgumentException("unknown template layout empty reason")
                }
            // Unlike the revisions, orderMode has no fallback, so an unrecognized value fails the
            // whole parse.
            val orderMode = TemplateLayoutOrderMode.fromWireValue(root.strictString("orderMode"))
                ?: throw IllegalArgumentException("unknown template layout order mode")
            return TemplateLayoutSnapshot(
                layoutNamespace = root.strictString("layoutNamespace").orEmpty(),
                systemPolicyEpoch = root.long("systemPolicyEpoch") ?: -1L,
                catalogRevision = root.long("catalogRevision") ?: -1L,
                preferenceRevision = root.long("preferenceRevision") ?: -1L,
                orderMode = orderMode,
                orderedTemplateIds = root.requiredStringList("orderedTemplateIds"),
                hiddenTemplateIds = root.requiredStringList("hiddenTemplateIds"),
                layoutItems = requireNotNull(root.array("layoutItems")).map {
                    // Each array element must be a JSON object, because jsonObject throws for any
                    // other element.
                    TemplateLayoutItem.fromJsonObject(it.jsonObject)
                },
                effectiveItems = requireNotNull(root.array("effectiveItems")).map {
                    parseHelpReplyTemplate(it.jsonObject)
                },
                emptyReason = reason,
                replayed = requireNotNull(root.bool("replayed")),
            )
        }
    }
}
