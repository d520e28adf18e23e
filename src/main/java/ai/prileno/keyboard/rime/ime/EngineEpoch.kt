/*
 * Inline Long wrapper whose init throws IllegalArgumentException for negatives; zero is allowed.
 */
package ai.prileno.keyboard.rime.ime

@JvmInline
value class EngineEpoch(
    val value: Long,
) {
    init {
        require(value >= 0L) {
            "EngineEpoch must be non-negative."
        }
    }
}
