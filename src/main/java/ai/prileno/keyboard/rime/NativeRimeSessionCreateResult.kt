/*
 * Carries either a native candidate session or the reason one could not be created, and counts as
 * available only when a client is present and no failure is set.
 */
package ai.prileno.keyboard.rime

data class NativeRimeSessionCreateResult(
    val client: NativeRimeCandidateSession? = null,
    val failure: RimeNativeSessionFailure? = null,
) {
    val isAvailable: Boolean get() = client != null && failure == null
}
