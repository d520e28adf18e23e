/*
 * Says whether a candidate index is page-relative or counts across the whole list.
 */
package ai.prileno.keyboard.rime.ime

enum class CandidateIndexNamespace {
    CURRENT_PAGE,
    GLOBAL_LIST,
}
