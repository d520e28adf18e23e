/*
 * Bundles the screen state, whether interactions are enabled, and the active surface.
 */
package ai.prileno.keyboard.app

internal data class TemplateLayoutListState(
    val screenState: TemplateLayoutScreenState,
    val interactionsEnabled: Boolean,
    val surface: TemplateLayoutSurface,
)
