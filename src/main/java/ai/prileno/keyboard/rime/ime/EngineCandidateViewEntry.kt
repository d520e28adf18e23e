/*
 * Holds one candidate as a flat value, so data-class equality and hashing compare candidates field
 * by field.
 */
package ai.prileno.keyboard.rime.ime

internal data class EngineCandidateViewEntry(
    val source: ChineseCandidateSource,
    val index: Int,
    val generation: Int,
    val stableText: String,
    val text: String,
    val annotation: String,
    val rank: Int,
) {
    /**
     * Copies the candidate id's parts into top-level fields next to its text, annotation and rank.
     */
    constructor(candidate: ChineseCandidate) : this(
        source = candidate.id.source,
        index = candidate.id.index,
        generation = candidate.id.generation,
        stableText = candidate.id.stableText,
        text = candidate.text,
        annotation = candidate.annotation,
        rank = candidate.rank,
    )
}
