/*
 * Builds the T9 rail and turns a tapped rail item into a command. presentation gives an empty rail
 * when disabled and idle punctuation when the preedit is blank. Otherwise it builds items from the
 * pinyin preedit, the prefix table and the engine candidate readings, tagged with the source
 * composition. command puts that source into ReplaceComposition, so the replacement stays tied to
 * the composition that produced the rail.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.rime.RailItem
import ai.prileno.keyboard.rime.T9PrefixTable
import ai.prileno.keyboard.rime.T9RailContent
import ai.prileno.keyboard.rime.T9RailLockPlan
import ai.prileno.keyboard.rime.ime.ChineseCompositionSnapshot
import ai.prileno.keyboard.rime.ime.T9CompositionCode
import ai.prileno.keyboard.rime.ime.T9CompositionSource

internal object T9RailPlan {
    private val idlePunctuation =
        listOf("，", "。", "？", "！").map { RailItem(it, false, 0, it) }

    val EMPTY = T9RailPresentation(items = emptyList(), source = null)
    val IDLE = T9RailPresentation(items = idlePunctuation, source = null)

    fun presentation(
        enabled: Boolean,
        composition: ChineseCompositionSnapshot,
        prefixTable: T9PrefixTable,
    ): T9RailPresentation {
        if (!enabled) return EMPTY
        if (composition.displayPreedit.isBlank()) return IDLE
        val source = T9CompositionSource.from(composition) ?: return EMPTY
        // Keeps each candidate annotation up to its first space, then up to its first apostrophe,
        // so "ni'hao x" becomes "ni". Blanks and repeats are dropped, and first-seen order is
        // kept.
        val engineCandidates = composition.candidates
            .map { candidate -> candidate.annotation.substringBefore(' ').substringBefore('\'') }
            .filter(String::isNotBlank)
            .distinct()
        return T9RailPresentation(
            items = T9RailContent.itemsFor(source.pinyinPreedit, prefixTable, engineCandidates),
            source = source,
        )
    }

    fun command(
        item: RailItem,
        source: T9CompositionSource?,
    ): T9RailCommand? {
        // An item with an insert value becomes punctuation before the source is checked, so it
        // works even with no live composition.
        item.insert?.let { punctuation -> return T9RailCommand.InsertPunctuation(punctuation) }
        val liveSource = source ?: return null
        // Raw input containing letters is converted back to digits, and the tapped reading is
        // ignored. Otherwise, a failed write-back gives no command.
        val replacement = if (T9CompositionCode.containsLetters(liveSource.rawInput)) {
            T9CompositionCode.toDigits(liveSource.rawInput)
        } else {
            T9RailLockPlan.writeBackInput(
                rawInput = liveSource.rawInput,
                preedit = liveSource.pinyinPreedit,
                reading = item.text,
                prefixLength = item.prefixLength,
            ) ?: return null
        }
        return T9RailCommand.ReplaceComposition(liveSource, replacement)
    }
}
