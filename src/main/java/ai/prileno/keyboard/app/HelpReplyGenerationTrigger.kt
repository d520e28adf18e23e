/*
 * Lists what can start reply generation; only template selection exists.
 */
package ai.prileno.keyboard.app

enum class HelpReplyGenerationTrigger {
    TemplateSelection,
}
