/*
 * Describes what a command expects the host to report next. HostDefined accepts any observed
 * evidence and assumes none, while Exact accepts only evidence equal to its stored snapshot.
 */
package ai.prileno.keyboard.app.typing

/** Explicit authority for the projection a command expects to observe next. */
internal sealed interface HostProjectionExpectation {
    fun accepts(evidence: HostProjectionEvidence): Boolean
    val assumedEvidence: HostProjectionEvidence?

    data object HostDefined : HostProjectionExpectation {
        override val assumedEvidence: HostProjectionEvidence? = null
        override fun accepts(evidence: HostProjectionEvidence): Boolean = true
    }

    data class Exact(
        override val assumedEvidence: HostProjectionEvidence,
    ) : HostProjectionExpectation {
        /**
         * Data-class equality compares all four fields, so a different composing range rejects
         * even when the selection matches.
         */
        override fun accepts(evidence: HostProjectionEvidence): Boolean = evidence == assumedEvidence
    }
}
