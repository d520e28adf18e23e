/*
 * Holds candidate text, its id and an optional styleKey, with no logic.
 */
package ai.prileno.keyboard.core

data class ScreenshotOpeningCandidate(
    public val text: String,
    public val candidateId: String,
    public val styleKey: String?,
)
