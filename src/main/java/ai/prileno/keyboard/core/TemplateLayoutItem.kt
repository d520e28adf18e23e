package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonObject

/**
 * One template's layout state. A dormant item carries no display or
 * availability data.
 */
data class TemplateLayoutItem(
    val templateId: String,
    val displayName: String,
    val emoji: String,
    val published: Boolean,
    val dormant: Boolean,
    val availability: String,
    val hidden: Boolean,
    val effective: Boolean,
    val supportsMultipleReplies: Boolean,
    val supportedReplyCountModes: List<String>,
) {
    /**
     * Invariants of the layout item:
     * - the template id is non-blank and `dormant == !published`;
     * - a published item needs a non-blank display name and emoji, an
     *   availability token from the known vocabulary, at least one reply
     *   count mode, no blank mode entries, and an `effective` flag equal to
     *   `!hidden && availability == "available"`;
     * - a dormant item has empty displayName/emoji/availability and every
     *   reply capability flag false/empty.
     */
    fun isValid(): Boolean {
        if (templateId.isBlank()) return false
        // Exactly one of dormant and published is true; both true or both false fails.
        if (dormant == published) return false
        if (published) {
            // isBlank rejects whitespace-only values, so a display name of " " fails here.
            if (displayName.isBlank() || emoji.isBlank()) return false
            // Exact match with no trimming or case folding, so "Available" fails.
            if (availability !in KNOWN_AVAILABILITIES) return false
            if (supportedReplyCountModes.isEmpty()) return false
            // A list such as ["single", ""] fails even though it is non-empty.
            if (supportedReplyCountModes.any { mode -> mode.isBlank() }) return false
            // effective must equal the derived value. hidden=false with "temporarily_unavailable"
            // needs effective=false, as does hidden=true with "available".
            if (effective != (!hidden && availability == AVAILABILITY_AVAILABLE)) return false
        } else {
            // Dormant fields must be truly empty, so even a single space fails. hidden is not
            // checked, and supportsMultipleReplies is constrained only for dormant items.
            if (displayName.isNotEmpty() ||
                emoji.isNotEmpty() ||
                availability.isNotEmpty() ||
                effective ||
                supportsMultipleReplies ||
                supportedReplyCountModes.isNotEmpty()
            ) {
                return false
            }
        }
        return true
    }

    companion object {
        /** The template can be applied right now. */
        const val AVAILABILITY_AVAILABLE = "available"

        /** The template is temporarily unavailable. */
        const val AVAILABILITY_TEMPORARILY_UNAVAILABLE = "temporarily_unavailable"

        /** Closed availability vocabulary accepted by [isValid]. */
        private val KNOWN_AVAILABILITIES = setOf(
            AVAILABILITY_AVAILABLE,
            AVAILABILITY_TEMPORARILY_UNAVAILABLE,
        )

        /** Missing required fields throw [IllegalArgumentException]. */
    internal fun fromJsonObject(root: JsonObject): TemplateLayoutItem = TemplateLayoutItem(
        templateId = root.strictString("templateId") ?: throw IllegalArgumentException("Required value was null."),
        displayName = root.strictString("displayName") ?: throw IllegalArgumentException("Required value was null."),
        emoji = root.strictString("emoji") ?: throw IllegalArgumentException("Required value was null."),
        published = root.bool("published") ?: throw IllegalArgumentException("Required value was null."),
        dormant = root.bool("dormant") ?: throw IllegalArgumentException("Required value was null."),
        availability = root.strictString("availability") ?: throw IllegalArgumentException("Required value was null."),
        hidden = root.bool("hidden") ?: throw IllegalArgumentException("Required value was null."),
        effective = root.bool("effective") ?: throw IllegalArgumentException("Required value was null."),
        supportsMultipleReplies = root.bool("supportsMultipleReplies") ?: throw IllegalArgumentException("Required value was null."),
        supportedReplyCountModes = root.array("supportedReplyCountModes")
            ?.map { it.requiredStringPrimitive() } ?: throw IllegalArgumentException("Required value was null."),
    )
    }
}
