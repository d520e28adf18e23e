/*
 * Sorts matches by descending tier rank, so higher-ranked tiers come first.
 */
package ai.prileno.keyboard.core.emoji

class TierRankComparator : Comparator<PanelRankedMatchV2> {
    override fun compare(a: PanelRankedMatchV2, b: PanelRankedMatchV2): Int =
        b.match.tier.rank.compareTo(a.match.tier.rank)
}
