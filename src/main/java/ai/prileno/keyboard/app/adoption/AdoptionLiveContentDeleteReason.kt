/*
 * Reasons a delete mutation can give for removing live content.
 */
package ai.prileno.keyboard.app.adoption

enum class AdoptionLiveContentDeleteReason {
    ConfirmedSend,
    Expired,
    SplitFinished,
}
