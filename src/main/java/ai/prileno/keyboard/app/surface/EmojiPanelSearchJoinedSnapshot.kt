/*
 * Pairs a search context with the index parsed against its manifest, so the two are cached
 * together.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.core.emoji.EmojiCatalogSearchContext
import ai.prileno.keyboard.core.emoji.EmojiSearchIndexV2

internal data class EmojiPanelSearchJoinedSnapshot(
    val context: EmojiCatalogSearchContext,
    val index: EmojiSearchIndexV2,
)
