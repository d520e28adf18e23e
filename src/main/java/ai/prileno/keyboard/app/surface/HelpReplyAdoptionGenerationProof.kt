package ai.prileno.keyboard.app.surface

/**
 * Proof of the supplied generation's source fingerprint and host fence token.
 */
@ExposedCopyVisibility
data class HelpReplyAdoptionGenerationProof internal constructor(
    val sourceFingerprint: HelpReplyAdoptionSourceFingerprint,
    val hostFenceToken: HelpReplyAdoptionHostFenceToken,
)
