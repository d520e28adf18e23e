package ai.prileno.keyboard.app

/**
 * Behaves exactly like ToggleTemplateHiddenForFirstGrid; only the type differs.
 */
internal class ToggleTemplateHiddenForSecondGrid(
    private val templateId: String,
) : (TemplateLayoutEditor) -> TemplateLayoutEditor {
    override fun invoke(current: TemplateLayoutEditor): TemplateLayoutEditor =
        current.toggleHidden(templateId)
}
