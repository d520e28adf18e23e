/*
 * Non-negative revision number for candidate snapshots; negative values throw, and INITIAL is
 * zero.
 */
package ai.prileno.keyboard.rime.ime

@JvmInline
value class CandidateSnapshotRevision(val value: Long) {
    init {
        require(value >= 0) { "CandidateSnapshotRevision must be non-negative." }
    }

    companion object {
        val INITIAL = CandidateSnapshotRevision(0)
    }
}
