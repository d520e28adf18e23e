/*
 * Candidate loading constants; the 120 maximum equals four batches of 30.
 */
package ai.prileno.keyboard.rime.ime

object ChineseCandidateLoadingPolicy {
    const val EXPANDED_CANDIDATE_BATCH_SIZE = 30
    const val MAXIMUM_EXPANDED_CANDIDATE_COUNT = 120
    const val LOAD_MORE_THRESHOLD = 6
}
