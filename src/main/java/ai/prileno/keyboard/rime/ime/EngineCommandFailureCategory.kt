/*
 * Sorts engine command failures into a native error or an exhausted identity space.
 */
package ai.prileno.keyboard.rime.ime

enum class EngineCommandFailureCategory {
    NATIVE_ERROR,
    IDENTITY_SPACE_EXHAUSTED,
}
