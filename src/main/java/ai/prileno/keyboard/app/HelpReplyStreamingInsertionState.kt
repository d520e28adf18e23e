/*
 * Holds the state carried while a generated help reply is streamed into the host text, starting
 * from the text that was there before generation.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.productaction.ProductContentLifecycle

/**
 * A new instance starts with nothing committed and a fresh punctuation stream state.
 */
internal data class HelpReplyStreamingInsertionState(
    val hostTextBeforeGeneration: String,
    val punctuationMode: String?,
    val productGenerationId: String? = null,
    val productHostFenceToken: String? = null,
    val productContentLifecycle: ProductContentLifecycle? = null,
    val candidateId: String? = null,
    val committedText: String = "",
    val punctuationState: GeneratedTextPunctuationStreamState = GeneratedTextPunctuationStreamState(),
)
