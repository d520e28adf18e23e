package ai.prileno.keyboard.app

import ai.prileno.keyboard.rime.RailItem
import ai.prileno.keyboard.rime.ime.T9CompositionSource

/** Rail projection bound to the composition state that generated it. */
internal data class T9RailPresentation(
    val items: List<RailItem>,
    val source: T9CompositionSource?,
)
