/*
 * Joins the task type, stage and reason wire values with colons into one bucket string.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.AdoptionTaskType

fun adoptionUnscopedGapBucket(
    taskType: AdoptionTaskType,
    stage: AdoptionUnscopedGapStage,
    reason: AdoptionUnscopedGapReason,
): String = "${taskType.wireValue}:${stage.wireValue}:${reason.wireValue}"
