package ai.prileno.keyboard.rime

interface RimeNativeBridgePort {
    fun createChineseInputEngine(): ChineseInputEngineLease?

    /**
     * Only a writable personalized profile gets an engine; static profiles get null.
     */
    fun createChineseInputEngine(
        requirement: ChineseInputEngineRequirement,
    ): ChineseInputEngineLease? = when (requirement.persistenceProfile) {
        // This `when` has no else, so every persistence profile must be mapped here. A new profile
        // will not compile until it is.
        ChineseInputPersistenceProfile.WritablePersonalized ->
            createChineseInputEngine()
        ChineseInputPersistenceProfile.StaticNonPersonalized -> null
    }

    fun convergeConfiguration(command: RimeConfigurationCommand): RimeConfigurationOutcome
}
