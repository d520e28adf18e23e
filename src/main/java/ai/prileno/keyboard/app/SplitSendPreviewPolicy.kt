/*
 * Builds preview segments from splitSourceText when it is non-blank and produces segments.
 * Otherwise it segments insertedText. A preview is allowed only when at least one segment exists.
 */
package ai.prileno.keyboard.app

object SplitSendPreviewPolicy {
    fun canPreview(segments: List<String>): Boolean = segments.isNotEmpty()

    fun segments(
        insertedText: String,
        splitSourceText: String? = null,
    ): List<String> {
        val helpSource = splitSourceText?.trim()?.takeIf { it.isNotEmpty() }
        return helpSource
            ?.let { SplitSendMessageSegmenter.segments(it) }
            .orEmpty()
            .ifEmpty { SplitSendMessageSegmenter.segments(insertedText) }
    }
}
