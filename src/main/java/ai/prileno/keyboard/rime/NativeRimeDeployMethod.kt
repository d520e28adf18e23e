/*
 * Which deploy path ran: the first activation or a later redeploy.
 */
package ai.prileno.keyboard.rime

enum class NativeRimeDeployMethod {
    INITIAL_ACTIVATION,
    MAINTAINED_REDEPLOY,
}
