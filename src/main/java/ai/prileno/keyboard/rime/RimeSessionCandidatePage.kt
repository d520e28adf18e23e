/*
 * Candidate paging values; defaults are size 0, page 0, last page, highlighted index -1.
 */
package ai.prileno.keyboard.rime

data class RimeSessionCandidatePage(
    val pageSize: Int = 0,
    val pageNo: Int = 0,
    val isLastPage: Boolean = true,
    val highlightedCandidateIndex: Int = -1,
    val selectKeys: String = "",
)
