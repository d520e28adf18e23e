/*
 * Compares, matches and sorts strings by Unicode code points rather than UTF-16 chars, so a
 * supplementary character counts as one unit. Each public String method converts its inputs with
 * scalars and delegates to an IntArray overload. comparator and sorted share one lexicographic
 * order, in which a proper prefix sorts before the longer string.
 */
package ai.prileno.keyboard.core.emoji

internal object EmojiSearchScalarSemanticsV2 {
    fun equal(left: String, right: String): Boolean = scalars(left).contentEquals(scalars(right))

    fun hasPrefix(value: String, prefix: String): Boolean = hasPrefix(scalars(value), scalars(prefix))

    fun contains(value: String, subsequence: String): Boolean = contains(scalars(value), scalars(subsequence))

    fun compare(left: String, right: String): Int = compare(scalars(left), scalars(right))

    fun sorted(values: List<String>): List<String> = values.sortedWith(comparator)

    fun listsEqual(left: List<String>, right: List<String>): Boolean = left.size == right.size &&
        left.indices.all { index -> equal(left[index], right[index]) }

    /**
     * Each neighbour must be strictly greater, so any duplicate makes this false, while empty and
     * single-element lists are true.
     */
    fun isStrictlySorted(values: List<String>): Boolean = values.zipWithNext().all { (a, b) -> compare(a, b) < 0 }

    internal fun scalars(value: String): IntArray = value.codePoints().toArray()

    internal fun key(value: String): List<Int> = scalars(value).toList()

    /**
     * Orders lists element by element using the string order; when one list is a prefix of the
     * other, the shorter comes first.
     */
    internal fun compare(left: List<String>, right: List<String>): Int {
        val shortest = minOf(left.size, right.size)
        for (index in 0 until shortest) {
            val result = compare(left[index], right[index])
            if (result != 0) return result
        }
        return left.size.compareTo(right.size)
    }

    val comparator: Comparator<String> = Comparator { left, right -> compare(left, right) }

    /**
     * Splits only on the code point 0x20 and drops empty runs, so "a  b " yields [a] and [b];
     * index reaches data.size so the final run is flushed.
     */
    internal fun tokens(value: String): List<IntArray> {
        val data = scalars(value)
        val output = mutableListOf<IntArray>()
        var start = 0
        var index = 0
        while (index <= data.size) {
            if (index == data.size || data[index] == 0x20) {
                if (index > start) output += data.copyOfRange(start, index)
                start = index + 1
            }
            index++
        }
        return output
    }

    internal fun equal(left: IntArray, right: IntArray): Boolean = left.contentEquals(right)

    internal fun hasPrefix(value: IntArray, prefix: IntArray): Boolean = prefix.size <= value.size &&
        prefix.indices.all { index -> value[index] == prefix[index] }

    /**
     * Contiguous match at every start offset; an empty subsequence always matches, and the size
     * check keeps the loop range from going negative.
     */
    internal fun contains(value: IntArray, subsequence: IntArray): Boolean {
        if (subsequence.isEmpty()) return true
        if (subsequence.size > value.size) return false
        for (start in 0..(value.size - subsequence.size)) {
            if (subsequence.indices.all { index -> value[start + index] == subsequence[index] }) return true
        }
        return false
    }

    internal fun compare(left: IntArray, right: IntArray): Int {
        val shortest = minOf(left.size, right.size)
        for (index in 0 until shortest) {
            val result = left[index].compareTo(right[index])
            if (result != 0) return result
        }
        return left.size.compareTo(right.size)
    }
}
