/*
 * Identifies a request and generation pair; construction throws IllegalArgumentException if either
 * id is blank, for example whitespace only.
 */
package ai.prileno.keyboard.app.surface

data class OpeningAdoptionLineage(
    val requestId: String,
    val generationId: String,
) {
    init {
        require(requestId.isNotBlank())
        require(generationId.isNotBlank())
    }
}
