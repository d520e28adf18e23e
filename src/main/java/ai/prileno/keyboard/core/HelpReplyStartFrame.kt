package ai.prileno.keyboard.core

/**
 * Help Reply start. Text sources carry typed text and no assets; image sources carry asset IDs and no text.
 */
data class HelpReplyStartFrame(
    val mode: String,
    val idempotencyKey: String,
    val sourceText: String,
    val templateId: String,
    val replyCountMode: String = "single",
    val sourceKind: HelpReplySourceKind = HelpReplySourceKind.Text,
    /** Asset IDs, in order. Only image sources may include them. */
    val assetIds: List<String> = emptyList(),
) {
    /**
     * Invalid combinations throw IllegalArgumentException at construction, so toJson never sees
     * them.
     */
    init {
        when (sourceKind) {
            HelpReplySourceKind.Text -> require(assetIds.isEmpty()) { "text Help Reply cannot include image assets" }
            HelpReplySourceKind.Images -> {
                require(sourceText.isBlank()) { "image Help Reply cannot include source text" }
                require(assetIds.isNotEmpty()) { "image Help Reply requires at least one asset" }
                require(assetIds.size <= 3) { "image Help Reply supports at most three assets" }
                require(assetIds.all { it.isNotBlank() }) { "image Help Reply asset IDs cannot be blank" }
                // Duplicate asset IDs are rejected rather than silently dropped.
                require(assetIds.distinct().size == assetIds.size) { "image Help Reply asset IDs must be unique" }
            }
        }
    }

    fun toJson(): String {
        val wireSourceKind = sourceKind.takeIf { it != HelpReplySourceKind.Text }?.wireValue
        // A text source's sourceText is sent even when empty; image sources omit the field.
        val sourceTextValue = sourceText.takeIf { sourceKind == HelpReplySourceKind.Text }
        // assetIds is omitted for text sources, and list order is kept on the wire.
        val assetIdsValue = assetIds.takeIf { sourceKind == HelpReplySourceKind.Images && it.isNotEmpty() }

        return jsonObjectOf(
            "type" to jsonString("start"),
            "mode" to jsonString(mode),
            "idempotencyKey" to jsonString(idempotencyKey),
            // Text is the default, so its discriminator stays off the wire.
            "sourceKind" to wireSourceKind?.let(::jsonString),
            "sourceText" to sourceTextValue?.let(::jsonString),
            "assetIds" to assetIdsValue?.let(::jsonStringArray),
            "templateId" to jsonString(templateId),
            "replyCountMode" to jsonString(replyCountMode),
        ).toString()
    }
}
