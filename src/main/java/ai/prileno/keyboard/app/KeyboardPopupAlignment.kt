package ai.prileno.keyboard.app

internal enum class KeyboardPopupAlignment { Leading, Center, Trailing }
