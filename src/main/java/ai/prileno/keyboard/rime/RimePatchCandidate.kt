/*
 * Pairs a patch candidate's bytes, or no bytes for the base, with an identity that carries the
 * bytes' sha256() string. Candidates are built only through the three factory functions. The bytes
 * are copied when stored and again on every read, so no caller shares the stored array. Both
 * comparison methods compare content, and a missing content equals only another missing one.
 */
package ai.prileno.keyboard.rime

internal class RimePatchCandidate private constructor(
    val identity: RimePatchCandidateIdentity,
    content: ByteArray?
) {
    private val immutableContent = content?.copyOf()
    /**
     * The role follows from the identity subtype, so the two can never disagree.
     */
    val role: RimePatchCandidateRole
        get() = when (identity) {
            is RimePatchCandidateIdentity.Target -> RimePatchCandidateRole.TARGET
            is RimePatchCandidateIdentity.Previous -> RimePatchCandidateRole.PREVIOUS
            RimePatchCandidateIdentity.Base -> RimePatchCandidateRole.BASE
        }

    internal fun contentCopy(): ByteArray? = immutableContent?.copyOf()

    internal fun matches(observed: ByteArray?): Boolean {
        // A base candidate matches only an absent file, so base().matches(null) is true and
        // base().matches(ByteArray(0)) is false.
        val expected = immutableContent ?: return observed == null
        return observed != null && expected.contentEquals(observed)
    }

    internal fun hasSameContent(other: RimePatchCandidate): Boolean {
        val expected = immutableContent ?: return other.immutableContent == null
        val actual = other.immutableContent ?: return false
        return expected.contentEquals(actual)
    }

    companion object {
        fun target(content: ByteArray): RimePatchCandidate {
            return RimePatchCandidate(
                identity = RimePatchCandidateIdentity.Target(content.sha256()),
                content = content
            )
        }

        fun previous(content: FrozenRimePatch): RimePatchCandidate {
            // The bytes are taken once, so the digest and the stored content come from the same
            // snapshot.
            val bytes = content.contentCopy()
            return RimePatchCandidate(RimePatchCandidateIdentity.Previous(bytes.sha256()), bytes)
        }

        fun base(): RimePatchCandidate {
            return RimePatchCandidate(RimePatchCandidateIdentity.Base, null)
        }
    }
}
