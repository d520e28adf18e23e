/*
 * Wraps a base ranking comparator and, only when it reports a tie, orders the two matches by emoji
 * id.
 */
package ai.prileno.keyboard.core.emoji

class EmojiIdTieBreaker(
    private val base: Comparator<PanelRankedMatchV2>,
) : Comparator<PanelRankedMatchV2> {
    override fun compare(a: PanelRankedMatchV2, b: PanelRankedMatchV2): Int {
        val primary = base.compare(a, b)
        return if (primary != 0) primary else EmojiSearchScalarSemanticsV2.compare(a.match.emojiId, b.match.emojiId)
    }
}
