package ai.prileno.keyboard.app

/** Attest the downloaded APK bytes before a verified candidate is promoted. */
internal interface AppUpdateApkVerifier {
    /**
     * One call both attests and promotes, so promotion never runs as a separate step.
     */
    fun verifyAndPromote(request: ApkVerificationRequest): VerifiedApk
}
