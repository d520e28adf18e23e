/*
 * Wraps a language-switch revision; construction throws IllegalArgumentException for negative
 * values.
 */
package ai.prileno.keyboard.rime.ime

/** Language-switch revision. */
@JvmInline
value class LanguageRevision(val value: Long) {
    init {
        require(value >= 0L) { "LanguageRevision must be non-negative." }
    }
}
