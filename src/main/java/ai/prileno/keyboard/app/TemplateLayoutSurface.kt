/*
 * Tells apart the visible and hidden sections of the template layout.
 */
package ai.prileno.keyboard.app

internal enum class TemplateLayoutSurface { Visible, Hidden }
