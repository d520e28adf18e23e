package ai.prileno.keyboard.app.surface

/**
 * Sealed, so every lease type lives in this package and module; callers cannot create their own.
 */
sealed interface HelpReplyAdoptionInsertLease
