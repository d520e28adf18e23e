package ai.prileno.keyboard.core.emoji

/**
 * Pure helper for the most-recently-used emoji list.
 *
 * Callers pass the current list + the emoji id they want to surface,
 * and receive the new ordered list back.
 *
 * Contract:
 * - `updated(current, addedId, cap = 40)` returns a list where `addedId`
 *   is first and the trailing duplicates are removed; the result is
 *   capped at `cap`.
 * - An empty `addedId` returns `current` unchanged.
 * - `addedId` may already be in `current`; it moves to front (count
 *   stays the same in that case).
 * - `addedId` may be a codepoint not in `current`; the result has one
 *   more element (or `cap` if already full → evict last).
 * - `cap == 0` yields an empty list. `cap` < current.size trims.
 */
object EmojiRecents {

    /**
     * Default cap: 40 entries.
     */
    const val MAX: Int = 40

    fun updated(current: List<String>, addedId: String, cap: Int = MAX): List<String> {
        if (addedId.isEmpty()) return current
        val out = ArrayList<String>(current.size + 1)
        out.add(addedId)
        for (id in current) {
            // Every copy of addedId in current is dropped, e.g. [A, B, C] plus B gives [B, A, C].
            if (id != addedId) out.add(id)
        }
        // toList copies the prefix, so a trimmed result is never a view over out; cap 0 gives an
        // empty list.
        return if (out.size > cap) out.subList(0, cap).toList() else out
    }
}
