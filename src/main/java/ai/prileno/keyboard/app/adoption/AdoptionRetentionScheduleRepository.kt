/*
 * Reads the retention schedule snapshot and runs retention maintenance for a work token at a given
 * time.
 */
package ai.prileno.keyboard.app.adoption

interface AdoptionRetentionScheduleRepository {
    fun readRetentionScheduleSnapshot(): AdoptionRetentionScheduleSnapshot
    fun runRetentionMaintenance(
        token: AdoptionRetentionWorkToken,
        nowMs: Long,
    ): AdoptionRetentionRunResult
}
