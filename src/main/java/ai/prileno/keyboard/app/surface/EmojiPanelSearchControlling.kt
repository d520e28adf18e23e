/*
 * Calls an emoji panel search controller offers: a snapshot, a change listener, and entering,
 * querying, focusing and leaving.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.core.emoji.EmojiPanelSearchSnapshot

internal interface EmojiPanelSearchControlling {
    val snapshot: EmojiPanelSearchSnapshot
    var onSnapshotChange: ((EmojiPanelSearchSnapshot) -> Unit)?
    fun enter()
    fun setQuery(query: String)
    fun setFocused(isFocused: Boolean)
    fun leave()
}
