/*
 * Evidence for a resume: a source token, a host fence proof and a document identity.
 */
package ai.prileno.keyboard.app.surface

data class OpeningAdoptionResumeProof(
    val sourceToken: String,
    val hostFence: OpeningAdoptionHostFenceProof,
    val documentIdentity: OpeningEditorDocumentIdentity
)
