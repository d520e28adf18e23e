package ai.prileno.keyboard.app.adoption

/** Fingerprints the fixed opening-resume auth label and session value. */
internal class OpeningResumeFingerprint(
    private val fingerprint: (String, String) -> String,
) : () -> String {
    /**
     * Both arguments are fixed, so every call fingerprints the same input pair.
     */
    override fun invoke(): String = fingerprint("opening-resume-auth", "test-compatible-session")
}
