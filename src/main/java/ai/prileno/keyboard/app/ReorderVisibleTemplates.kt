package ai.prileno.keyboard.app

/**
 * Applies the given order of visible template ids to the editor.
 */
internal class ReorderVisibleTemplates(
    private val visibleTemplateIds: List<String>,
) : (TemplateLayoutEditor) -> TemplateLayoutEditor {
    override fun invoke(current: TemplateLayoutEditor): TemplateLayoutEditor =
        current.reorderVisible(visibleTemplateIds)
}
