package ai.prileno.keyboard.app.surface

/**
 * Caps split-send reattach text at 2,000 characters.
 */
private const val SPLIT_SEND_REATTACH_MAX_CHARS = 2_000
