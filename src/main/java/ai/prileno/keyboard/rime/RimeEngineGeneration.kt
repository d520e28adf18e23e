/*
 * Wraps a generation number that must be positive; zero or negative values throw.
 */
package ai.prileno.keyboard.rime

@JvmInline
value class RimeEngineGeneration(
    val value: Long,
) {
    init {
        require(value > 0L) { "RimeEngineGeneration must be positive." }
    }
}
