package ai.prileno.keyboard.rime

/**
 * Immutable requirement used when creating engines. It carries no storage-location capability,
 * only the persistence profile.
 */
data class ChineseInputEngineRequirement(
    val persistenceProfile: ChineseInputPersistenceProfile,
)
