/*
 * Reads an item's envelope content instance id, which may be null.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.AdoptionBatchItem

internal val ContentInstanceIdSelector: (AdoptionBatchItem) -> String? = { item ->
    item.envelope.contentInstanceId
}
