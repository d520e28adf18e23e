/*
 * Causes of a text insert, each paired with the snake_case string used on the wire.
 */
package ai.prileno.keyboard.core

enum class AdoptionInsertTrigger(val wireValue: String) {
    AutomaticGeneration("automatic_generation"),
    CandidateSelection("candidate_selection"),
    CandidateReplacement("candidate_replacement"),
    SplitSegment("split_segment"),
    OperationRollback("operation_rollback")
}
