/*
 * Holds every length, ratio and timing that the card-stack planner reads. The base set is kept
 * once in density-independent units in Logical. forDensity turns it into pixels for a given screen
 * density.
 */
package ai.prileno.keyboard.app.surface

internal data class HelpReplyTextCardStackMetrics(
    val height: Float,
    val cornerRadius: Float,
    val currentInset: Float,
    val previousReveal: Float,
    val revealStep: Float,
    val gestureSlop: Float,
    val horizontalBias: Float,
    val minimumHistoryDistance: Float,
    val clearThreshold: Float,
    val maximumDeleteOffset: Float,
    val settledCardWidth: Float,
    val settleDurationMs: Long,
) {
    companion object {
        /**
         * These are the base values; forDensity scales each length from here, so an edit here
         * carries to every density.
         */
        val Logical = HelpReplyTextCardStackMetrics(
            height = 51f,
            cornerRadius = 10f,
            currentInset = 24f,
            previousReveal = 12f,
            revealStep = 4f,
            gestureSlop = 8f,
            horizontalBias = 1.15f,
            minimumHistoryDistance = 36f,
            clearThreshold = 110f,
            maximumDeleteOffset = 122f,
            settledCardWidth = 34f,
            settleDurationMs = 260L,
        )

        /**
         * Multiplies each length by density. It copies horizontalBias, a unitless ratio, and
         * settleDurationMs, a time, unchanged. At density 2 the height becomes 102 and
         * clearThreshold 220.
         */
        fun forDensity(density: Float) = HelpReplyTextCardStackMetrics(
            height = Logical.height * density,
            cornerRadius = Logical.cornerRadius * density,
            currentInset = Logical.currentInset * density,
            previousReveal = Logical.previousReveal * density,
            revealStep = Logical.revealStep * density,
            gestureSlop = Logical.gestureSlop * density,
            horizontalBias = Logical.horizontalBias,
            minimumHistoryDistance = Logical.minimumHistoryDistance * density,
            clearThreshold = Logical.clearThreshold * density,
            maximumDeleteOffset = Logical.maximumDeleteOffset * density,
            settledCardWidth = Logical.settledCardWidth * density,
            settleDurationMs = Logical.settleDurationMs,
        )
    }
}
