package ai.prileno.keyboard.rime

/**
 * Chooses engine-owned persistence effects: writable personalized storage, or an explicitly
 * static, non-personalized mode.
 */
enum class ChineseInputPersistenceProfile {
    WritablePersonalized,
    /**
     * Chosen explicitly by callers; it carries no writable personalized storage.
     */
    StaticNonPersonalized,
}
