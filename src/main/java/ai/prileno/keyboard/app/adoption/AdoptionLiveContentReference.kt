/*
 * Identifies one live content instance. Construction fails unless the version is exactly
 * CURRENT_VERSION and the id passes the shared value checks.
 */
package ai.prileno.keyboard.app.adoption

data class AdoptionLiveContentReference(
    val contentInstanceId: String,
    val version: Int = CURRENT_VERSION,
) {
    init {
        require(version == CURRENT_VERSION)
        requireLiveContentValue("contentInstanceId", contentInstanceId, 192)
    }

    companion object {
        const val CURRENT_VERSION = 1
    }
}
