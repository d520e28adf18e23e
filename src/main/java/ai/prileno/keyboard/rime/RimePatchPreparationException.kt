/*
 * Wraps a failure while preparing a deploy and records which stage failed.
 */
package ai.prileno.keyboard.rime

internal class RimePatchPreparationException(
    val stage: RimePatchPreparationStage,
    cause: Exception
) : Exception(cause)
