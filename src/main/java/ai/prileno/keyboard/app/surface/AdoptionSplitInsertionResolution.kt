/*
 * Three possible outcomes of inserting a split segment: applied, or failed or unknown, each
 * carrying a reason code.
 */
package ai.prileno.keyboard.app.surface

internal sealed interface AdoptionSplitInsertionResolution {
    data object Applied : AdoptionSplitInsertionResolution
    data class Failed(val reasonCode: String) : AdoptionSplitInsertionResolution
    data class Unknown(val reasonCode: String) : AdoptionSplitInsertionResolution
}
