/*
 * Holds two keyboard setup flags: whether it is enabled and whether it is selected.
 */
package ai.prileno.keyboard.app

data class AndroidKeyboardSetupStatus(
    val isEnabled: Boolean,
    val isSelected: Boolean,
)
