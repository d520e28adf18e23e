/*
 * Predicate that is true only for items whose envelope event name is SplitSendFinished.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.AdoptionBatchItem
import ai.prileno.keyboard.core.AdoptionEventName

internal val SplitSendFinishedCheck: (AdoptionBatchItem) -> Boolean = { item ->
    item.envelope.eventName == AdoptionEventName.SplitSendFinished
}
