/*
 * Lists the stages named in unscoped gap bucket keys, each with its wire string.
 */
package ai.prileno.keyboard.app.adoption

enum class AdoptionUnscopedGapStage(val wireValue: String) {
    GenerationReady("generation_ready"),
    GenerationStarted("generation_started"),
    PresentationRestore("presentation_restore"),
}
