package ai.prileno.keyboard.app.adoption

internal object AndroidObservedActionCohortAssignment {
    private const val RELEASE_ASSIGNED = true

    /**
     * Revocation is process-local and new processes still default assigned. This setter
     * performs no network or state work.
     */
    @Volatile
    var killSwitchEngaged: Boolean = false

    /**
     * True unless this process has engaged the kill switch.
     */
    fun current(): Boolean = RELEASE_ASSIGNED && !killSwitchEngaged
}
