/*
 * Orders pending-notice map entries by their notice's sequence value in ascending order, ignoring
 * owners; equal sequences compare as zero.
 */
package ai.prileno.keyboard.app

import kotlin.comparisons.compareValues

internal class PendingNoticeSequenceComparator : Comparator<Map.Entry<PendingNoticeOwner, PendingNotice>> {
    override fun compare(first: Map.Entry<PendingNoticeOwner, PendingNotice>, second: Map.Entry<PendingNoticeOwner, PendingNotice>): Int {
        return compareValues(first.value.sequence, second.value.sequence)
    }
}
