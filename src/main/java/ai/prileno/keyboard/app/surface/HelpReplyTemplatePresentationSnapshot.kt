/*
 * Bundles a list of template choices with the presentation used when empty.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.HelpReplyTemplateEmptyPresentation

internal data class HelpReplyTemplatePresentationSnapshot(
    val templates: List<TemplateChoice>,
    val emptyPresentation: HelpReplyTemplateEmptyPresentation,
)
