/*
 * Three alignment choices for placing keyboard popups: leading, centered and trailing.
 */
package ai.prileno.keyboard.app

enum class KeyboardPopupAlignment { Leading, Center, Trailing }
