/*
 * Result of a lane delivery: Completed with a result or Unavailable with a reason, each carrying
 * the fence; Unavailable's Nothing result type lets it fit any result type.
 */
package ai.prileno.keyboard.app.adoption

sealed interface AdoptionLaneDelivery<out Fence, out Result> {
    data class Completed<Fence, out Result>(
        val fence: Fence,
        val result: Result
    ) : AdoptionLaneDelivery<Fence, Result>

    data class Unavailable<Fence>(
        val fence: Fence,
        val reason: AdoptionLaneUnavailableReason
    ) : AdoptionLaneDelivery<Fence, Nothing>
}
