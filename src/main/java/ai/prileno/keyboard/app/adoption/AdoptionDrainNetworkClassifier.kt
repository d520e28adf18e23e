/*
 * Single-method hook that reports the current network evidence for a drain.
 */
package ai.prileno.keyboard.app.adoption

fun interface AdoptionDrainNetworkClassifier {
    fun classify(): AdoptionNetworkEvidence
}
