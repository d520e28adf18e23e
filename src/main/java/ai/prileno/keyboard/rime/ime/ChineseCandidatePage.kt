package ai.prileno.keyboard.rime.ime

/** Candidate page position plus page-boundary flags. */
data class ChineseCandidatePage(
    val pageSize: Int,
    val pageNo: Int,
    val isLastPage: Boolean,
    /** Highlighted candidate index, or -1 when no candidate is active. */
    val highlightedCandidateIndex: Int = -1,
    /** Ordered labels used for candidate selection keys. */
    val selectKeys: String = "",
) {
    /**
     * Paging backward is offered from any page after the first (pageNo > 0); page 0 has nothing
     * before it.
     */
    val canPageBackward: Boolean get() = pageNo > 0
    val canPageForward: Boolean get() = !isLastPage

    companion object {
        /**
         * EMPTY is flagged as the last page, so no paging direction is offered.
         */
        val EMPTY = ChineseCandidatePage(pageSize = 0, pageNo = 0, isLastPage = true)
    }
}
