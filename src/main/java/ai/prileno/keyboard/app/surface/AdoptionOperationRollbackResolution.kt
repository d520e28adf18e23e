/*
 * Three possible outcomes of rolling back an operation: applied, or failed or unknown, each
 * carrying a reason code.
 */
package ai.prileno.keyboard.app.surface

internal sealed interface AdoptionOperationRollbackResolution {
    data object Applied : AdoptionOperationRollbackResolution
    data class Failed(val reasonCode: String) : AdoptionOperationRollbackResolution
    data class Unknown(val reasonCode: String) : AdoptionOperationRollbackResolution
}
