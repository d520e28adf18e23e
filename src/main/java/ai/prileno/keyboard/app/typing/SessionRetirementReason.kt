/*
 * Enumerates the two reasons recorded when a session is retired.
 */
package ai.prileno.keyboard.app.typing

internal enum class SessionRetirementReason {
    HostRejectedOrUncertain,
    HostChangedDuringIssuedCall,
}
