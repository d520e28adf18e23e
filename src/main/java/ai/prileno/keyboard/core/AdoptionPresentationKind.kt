/*
 * Presentation kinds, each carrying a fixed lowercase wire string for exchange.
 */
package ai.prileno.keyboard.core

enum class AdoptionPresentationKind(val wireValue: String) {
    HostInput("host_input"),
    CandidatePanel("candidate_panel"),
}
