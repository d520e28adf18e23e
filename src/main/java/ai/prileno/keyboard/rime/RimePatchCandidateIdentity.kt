package ai.prileno.keyboard.rime

/**
 * Target and Previous are plain classes, so equal digests do not make them equal.
 */
internal sealed class RimePatchCandidateIdentity(open val sha256: String) {
    class Target(override val sha256: String) : RimePatchCandidateIdentity(sha256)
    class Previous(override val sha256: String) : RimePatchCandidateIdentity(sha256)

    // The base has no patch content, so it carries a fixed marker instead of a digest.
    data object Base : RimePatchCandidateIdentity("no-patch-base")
}
