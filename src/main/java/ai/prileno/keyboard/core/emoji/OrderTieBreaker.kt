/*
 * Keeps the base comparator's verdict and, only on a tie, puts the smaller order value first.
 */
package ai.prileno.keyboard.core.emoji

class OrderTieBreaker(
    private val base: Comparator<PanelRankedMatchV2>,
) : Comparator<PanelRankedMatchV2> {
    override fun compare(a: PanelRankedMatchV2, b: PanelRankedMatchV2): Int {
        val primary = base.compare(a, b)
        return if (primary != 0) primary else a.order.compareTo(b.order)
    }
}
