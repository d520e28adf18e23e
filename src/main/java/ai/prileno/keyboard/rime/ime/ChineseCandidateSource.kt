package ai.prileno.keyboard.rime.ime

/** Where a Rime candidate comes from: the current page or the global list. */
enum class ChineseCandidateSource {
    /**
     * The source picks which index namespace a candidate token uses.
     */
    RIME_PAGE,
    RIME_LIST,
}
