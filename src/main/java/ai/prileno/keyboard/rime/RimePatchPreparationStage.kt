/*
 * Preparation steps that a RimePatchPreparationException can name as failing.
 */
package ai.prileno.keyboard.rime

enum class RimePatchPreparationStage {
    MATERIALIZE,
    READ_BACK,
    INVALIDATE_COMPILED_SCHEMA
}
