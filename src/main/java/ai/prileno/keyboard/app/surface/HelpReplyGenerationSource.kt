package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.core.HelpReplySourceKind

/** The source material for one help reply generation. */
internal data class HelpReplyGenerationSource(
    val sourceText: String,
    val assetIds: List<String>,
) {
    /**
     * Any asset id makes the source Images, even with non-empty text.
     */
    val kind: HelpReplySourceKind
        get() = if (assetIds.isEmpty()) HelpReplySourceKind.Text else HelpReplySourceKind.Images
}
