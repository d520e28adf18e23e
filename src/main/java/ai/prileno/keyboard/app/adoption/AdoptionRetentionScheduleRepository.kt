package ai.prileno.keyboard.app.adoption

interface AdoptionRetentionScheduleRepository {
    /**
     * Returns null when no schedule snapshot is available.
     */
    fun readRetentionScheduleSnapshot(): AdoptionRetentionScheduleSnapshot?
    fun runRetentionMaintenance(
        token: AdoptionRetentionWorkToken,
        nowMs: Long,
    ): AdoptionRetentionRunResult
}
