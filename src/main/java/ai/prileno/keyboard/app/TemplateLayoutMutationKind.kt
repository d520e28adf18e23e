/*
 * Names the three kinds of layout change: save, reset and conflict reload.
 */
package ai.prileno.keyboard.app

internal enum class TemplateLayoutMutationKind { Save, Reset, ConflictReload }
