/*
 * Carries four yes/no readings describing the active network and its capabilities.
 */
package ai.prileno.keyboard.app.adoption

data class AdoptionNetworkCapabilityFrame(
    val activeNetworkPresent: Boolean,
    val capabilitiesAvailable: Boolean,
    val hasInternet: Boolean,
    val isValidated: Boolean
)
