package ai.prileno.keyboard.app

/**
 * Returns a new editor with one template's hidden flag toggled.
 */
internal class ToggleTemplateHiddenForFirstGrid(
    private val templateId: String,
) : (TemplateLayoutEditor) -> TemplateLayoutEditor {
    override fun invoke(current: TemplateLayoutEditor): TemplateLayoutEditor =
        current.toggleHidden(templateId)
}
