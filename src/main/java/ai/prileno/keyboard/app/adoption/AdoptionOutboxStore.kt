/*
 * Stores Adoption events in an SQLite outbox until an upload drain sends them, and keeps a single
 * schedule row that tells the drain when, and for which delivery scope, to run. Appends go through
 * appendAndUpdate, which inserts the events under the scope's stream identity, applies an
 * opening-resume or live-content checkpoint change and arms the schedule, all in one transaction.
 * A drain claims an in-memory lease with a token that matches the schedule's generation and epoch,
 * then reads entries with peekReady. It settles them with applyReceipts, markRetry or
 * markDeadLetter, and ends through one of the after-run methods, which clear the lease and rewrite
 * the schedule. Every public method is synchronized on the store, and every schedule write
 * advances the drain epoch.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.AdoptionBatchItem
import ai.prileno.keyboard.core.AdoptionContentPhase
import ai.prileno.keyboard.core.AdoptionEventReceipt
import ai.prileno.keyboard.core.AdoptionReceiptDisposition
import ai.prileno.keyboard.core.AdoptionTaskType
import ai.prileno.keyboard.core.BackendEnvironment
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The durable Adoption outbox. Per delivery scope it keeps the events waiting for upload, with the
 * opening-resume and live-content checkpoints written in the same transaction; it counts dead
 * letters and unscoped gaps, and it holds the drain and retention schedules that queued work is
 * fenced against. The drain lease lives only in this process, so a process that dies mid-drain
 * leaves none behind.
 */
internal class AdoptionOutboxStore(
    context: Context,
    databaseName: String = DATABASE_NAME,
    private val newId: () -> String = RandomUuidString,
) : SQLiteOpenHelper(context.applicationContext, databaseName, null, DATABASE_VERSION),
    AdoptionDrainScheduleRepository,
    AdoptionRetentionScheduleRepository {
    val healthMonitor = AdoptionHealthMonitor()
    private var lease: AdoptionDrainLease? = null
    /**
     * Numbers the HTTP attempt permits of this store instance. It is not persisted, so it starts
     * again at 0 in a new process.
     */
    private var httpAttemptSequence = 0L

    /**
     * Runs once, when the database file is first created. It makes every table and the single
     * schedule row, with both epochs and the offline count at zero.
     */
    override fun onCreate(db: SQLiteDatabase) {
        listOf(CREATE_OUTBOX, CREATE_OUTBOX_INDEX, CREATE_STREAMS, CREATE_COUNTERS, CREATE_OPENING_RESUME, CREATE_LIVE_CONTENT, CREATE_SCHEDULE)
            .forEach(db::execSQL)
        // The storage generation is fixed for the life of this database; work queued against
        // another database's generation is stale.
        db.insertOrThrow(TABLE_SCHEDULE, null, ContentValues().apply {
            put("id", 1)
            put("storage_generation", newId())
            put("drain_epoch", 0L)
            put("retention_epoch", 0L)
            put("offline_count", 0)
        })
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * The checkpoint mutation returns true only when it wrote or deleted a row, and only then does
     * appendAndUpdate bump the retention epoch.
     */
    @Synchronized
    fun appendAndUpdateOpeningResume(
        scope: AdoptionDeliveryScope,
        items: List<AdoptionBatchItem>,
        openingResumeMutation: AdoptionOpeningResumeMutation,
        nowMs: Long,
    ): AdoptionOutboxAppendBatchResult = appendAndUpdate(scope, items, nowMs) {
        // DeleteExpected removes the row only while it still has the expected resume id and
        // version, so a newer checkpoint written in the meantime survives.
        when (openingResumeMutation) {
            AdoptionOpeningResumeMutation.None -> false
            is AdoptionOpeningResumeMutation.UpsertImpressed -> {
                // The primary key is the scope plus resume id, so this replaces any earlier
                // version of the same resume.
                replaceOrThrow(TABLE_OPENING_RESUME, null, openingResumeValues(scope, openingResumeMutation.checkpoint))
                true
            }
            is AdoptionOpeningResumeMutation.DeleteExpected -> delete(
                TABLE_OPENING_RESUME,
                "$SCOPE_WHERE AND resume_id = ? AND version = ?",
                scopeArgs(scope) + arrayOf(openingResumeMutation.reference.resumeId, openingResumeMutation.reference.version.toString()),
            ) > 0
        }
    }

    @Synchronized
    fun appendAndUpdateLiveContent(
        scope: AdoptionDeliveryScope,
        items: List<AdoptionBatchItem>,
        mutation: AdoptionLiveContentMutation,
        nowMs: Long,
    ): AdoptionOutboxAppendBatchResult = appendAndUpdate(scope, items, nowMs) {
        // Live content is keyed by scope and document fence fingerprint. An upsert replaces the
        // document's one checkpoint, and an expected delete also needs the content instance id to
        // match. Confirmed erasure drops every checkpoint in the scope.
        when (mutation) {
            AdoptionLiveContentMutation.None -> false
            is AdoptionLiveContentMutation.UpsertInserted -> {
                replaceOrThrow(TABLE_LIVE_CONTENT, null, liveContentValues(scope, mutation.checkpoint))
                true
            }
            is AdoptionLiveContentMutation.DeleteExpected -> delete(
                TABLE_LIVE_CONTENT,
                "$SCOPE_WHERE AND document_fence_fingerprint = ? AND content_instance_id = ?",
                scopeArgs(scope) + arrayOf(mutation.documentFenceFingerprint, mutation.reference.contentInstanceId),
            ) > 0
            AdoptionLiveContentMutation.DeleteScopeConfirmedErasure ->
                delete(TABLE_LIVE_CONTENT, SCOPE_WHERE, scopeArgs(scope)) > 0
        }
    }

    /**
     * Returns null when there is no row with this resume id and version, or when the row has
     * expired. An expires_at_ms equal to nowMs already counts as expired, matching the retention
     * delete.
     */
    @Synchronized
    fun loadOpeningResume(
        scope: AdoptionDeliveryScope,
        reference: AdoptionOpeningResumeReference,
        nowMs: Long,
    ): AdoptionOpeningResumeCheckpoint? = readableDatabase.query(
        TABLE_OPENING_RESUME,
        null,
        "$SCOPE_WHERE AND resume_id = ? AND version = ? AND expires_at_ms > ?",
        scopeArgs(scope) + arrayOf(reference.resumeId, reference.version.toString(), nowMs.toString()),
        null,
        null,
        null,
    ).use { cursor ->
        if (!cursor.moveToFirst()) return null
        AdoptionOpeningResumeCheckpoint(
            reference = reference,
            authSessionScopeFingerprint = cursor.string("auth_session_scope_fingerprint"),
            requestId = cursor.string("request_id"),
            recordId = cursor.string("record_id"),
            interactionId = cursor.string("interaction_id"),
            presentationId = cursor.string("presentation_id"),
            sourceFingerprint = cursor.string("source_fingerprint"),
            hostFenceFingerprint = cursor.optionalString("host_fence_fingerprint"),
            candidates = decodeOpeningResumeCandidates(cursor.string("candidates_json")),
            interactionStartedAtMs = cursor.long("interaction_started_at_ms"),
            generationStartedAtMs = cursor.long("generation_started_at_ms"),
            lastActivityAtMs = cursor.long("last_activity_at_ms"),
            expiresAtMs = cursor.long("expires_at_ms"),
        )
    }

    /**
     * Looks the checkpoint up by fence fingerprint alone, so the content reference is rebuilt from
     * the row; the same expiry rule as loadOpeningResume applies.
     */
    @Synchronized
    fun loadLiveContent(
        scope: AdoptionDeliveryScope,
        documentFenceFingerprint: String,
        nowMs: Long,
    ): AdoptionLiveContentCheckpoint? = readableDatabase.query(
        TABLE_LIVE_CONTENT,
        null,
        "$SCOPE_WHERE AND document_fence_fingerprint = ? AND expires_at_ms > ?",
        scopeArgs(scope) + arrayOf(documentFenceFingerprint, nowMs.toString()),
        null,
        null,
        null,
    ).use { cursor ->
        if (!cursor.moveToFirst()) return null
        AdoptionLiveContentCheckpoint(
            reference = AdoptionLiveContentReference(cursor.string("content_instance_id"), cursor.int("version")),
            taskType = AdoptionTaskType.fromWireValue(cursor.string("task_type")),
            requestId = cursor.string("request_id"),
            recordId = cursor.string("record_id"),
            interactionId = cursor.string("interaction_id"),
            contentPhase = AdoptionContentPhase.fromWireValue(cursor.string("content_phase")),
            generatedTextFingerprint = cursor.string("generated_text_fingerprint"),
            generatedLength = cursor.int("generated_length"),
            interactionStartedAtMs = cursor.long("interaction_started_at_ms"),
            lastActivityAtMs = cursor.long("last_activity_at_ms"),
            expiresAtMs = cursor.long("expires_at_ms"),
            documentFenceFingerprint = documentFenceFingerprint,
        )
    }

    /**
     * Entries go out in append order; the batch stops at the first entry still backing off.
     */
    @Synchronized
    fun peekReady(scope: AdoptionDeliveryScope, limit: Int, nowMs: Long): List<AdoptionOutboxEntry> {
        // A limit outside 1 to 50 throws IllegalArgumentException before any read.
        require(limit in 1..MAX_BATCH_EVENTS)
        // The query takes the scope's first limit rows by sequence, so a backing-off entry ends
        // the batch even when later rows are due. For example, sequences 4, 5 and 6, due at 100,
        // 900 and 100, with nowMs 500 return only entry 4.
        readableDatabase.query(TABLE_OUTBOX, null, SCOPE_WHERE, scopeArgs(scope), null, null, "sequence ASC", limit.toString())
            .use { cursor ->
                val entries = mutableListOf<AdoptionOutboxEntry>()
                while (cursor.moveToNext()) {
                    val entry = AdoptionOutboxEntry(
                        sequence = cursor.long("sequence"),
                        deliveryScope = scope,
                        item = AdoptionBatchItem.fromJsonString(cursor.string("item_json")),
                        attemptCount = cursor.int("attempt_count"),
                        nextAttemptAtMs = cursor.long("next_attempt_at_ms"),
                        lastError = cursor.optionalString("last_error"),
                    )
                    if (entry.nextAttemptAtMs > nowMs) break
                    entries += entry
                }
                return entries
            }
    }

    /**
     * Accepted and duplicate receipts clear their rows; conflict and rejected ones dead-letter them.
     * A receipt list that does not match the batch throws before anything changes.
     */
    @Synchronized
    fun applyReceipts(
        batch: List<AdoptionOutboxEntry>,
        receipts: List<AdoptionEventReceipt>,
        nowMs: Long,
    ): AdoptionReceiptApplyResult {
        // The result is zipped with the batch below, so it has to hold one receipt per entry in
        // batch order.
        val ordered = validateReceipts(batch, receipts)
        return writableDatabase.transaction {
            var acknowledged = 0
            var deadLettered = 0
            batch.zip(ordered).forEach { (entry, receipt) ->
                deleteEntry(entry)
                when (receipt.disposition) {
                    AdoptionReceiptDisposition.Accepted, AdoptionReceiptDisposition.Duplicate -> acknowledged++
                    AdoptionReceiptDisposition.Conflict, AdoptionReceiptDisposition.Rejected -> {
                        countLocked(KIND_DEAD_LETTER, receipt.disposition.wireValue, nowMs)
                        deadLettered++
                    }
                }
            }
            AdoptionReceiptApplyResult(acknowledged, deadLettered)
        }
    }

    @Synchronized
    fun markDeadLetter(batch: List<AdoptionOutboxEntry>, reason: String, nowMs: Long) {
        // The counter moves only for rows this call actually deleted, so an entry already removed
        // by another settlement is not counted twice. The reason is reduced to a stable bucket
        // before counting.
        writableDatabase.transaction {
            batch.forEach { entry ->
                if (deleteEntry(entry)) countLocked(KIND_DEAD_LETTER, reason.stableReasonBucket(), nowMs)
            }
        }
    }

    @Synchronized
    fun markRetry(batch: List<AdoptionOutboxEntry>, reason: String, nowMs: Long, retryDelayMs: (Int) -> Long) {
        // Each entry's next attempt is nowMs plus the delay for its new attempt count, with a
        // negative delay raised to zero and the sum taken by saturatingAdd. With nowMs 1 000 and
        // attemptCount 2, a retryDelayMs(3) of 4 000 gives 5 000.
        writableDatabase.transaction {
            batch.forEach { entry ->
                val nextAttemptCount = entry.attemptCount + 1
                // The schedule is left alone here; reconcileAfterRun later reads these next
                // attempt times to choose the next due time.
                update(
                    TABLE_OUTBOX,
                    ContentValues().apply {
                        put("attempt_count", nextAttemptCount)
                        put(
                            "next_attempt_at_ms",
                            AdoptionDrainDeliveryPolicy.saturatingAdd(nowMs, retryDelayMs(nextAttemptCount).coerceAtLeast(0L)),
                        )
                        put("last_error", reason.stableReasonBucket())
                    },
                    "sequence = ?",
                    arrayOf(entry.sequence.toString()),
                )
            }
        }
    }

    /**
     * Counts every entry of the scope, including those still backing off.
     */
    @Synchronized
    fun pendingCount(scope: AdoptionDeliveryScope): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM $TABLE_OUTBOX WHERE $SCOPE_WHERE", scopeArgs(scope)).use { cursor ->
            check(cursor.moveToFirst())
            cursor.getInt(0)
        }

    @Synchronized
    fun recordUnscopedGap(
        taskType: AdoptionTaskType,
        stage: AdoptionUnscopedGapStage,
        reason: AdoptionUnscopedGapReason,
        nowMs: Long,
    ) {
        // A gap without a delivery scope is only counted, in a bucket built from task type, stage
        // and reason; no outbox row is written.
        writableDatabase.transaction { countLocked(KIND_UNSCOPED_GAP, adoptionUnscopedGapBucket(taskType, stage, reason), nowMs) }
    }

    @Synchronized
    override fun readScheduleSnapshot(): AdoptionDrainScheduleSnapshot = readableDatabase.schedule().snapshot

    /**
     * Arms the drain at the scope's earliest pending entry. A scope with nothing pending has
     * nothing to activate; a schedule already due by then for the same scope is left unchanged.
     */
    @Synchronized
    override fun activateScope(
        scope: AdoptionDeliveryScope,
        expectedStorageGeneration: String,
        expectedScheduleEpoch: Long,
        nowMs: Long,
    ): AdoptionDrainActivationResult = writableDatabase.transaction {
        // StaleGeneration and Contended report that the caller's expected generation or epoch no
        // longer matches the row, so the caller has to read the schedule again before retrying.
        val schedule = schedule()
        val snapshot = schedule.snapshot
        when {
            snapshot.storageGeneration != expectedStorageGeneration ->
                AdoptionDrainActivationResult.StaleGeneration(snapshot)
            snapshot.scheduleEpoch != expectedScheduleEpoch -> AdoptionDrainActivationResult.Contended(snapshot)
            else -> {
                // This is the scope's smallest next attempt time, including entries still backing
                // off.
                val dueAtMs = earliestAttemptLocked(scope)
                when {
                    dueAtMs == null -> AdoptionDrainActivationResult.NothingToActivate(snapshot)
                    // Unchanged needs the same active scope and an armed time no later than the
                    // scope's minimum. For example, an armed 1 000 against a minimum of 3 000 is
                    // kept, while an armed 5 000 is re-armed down to 3 000.
                    schedule.activeScope == scope && snapshot.earliestDueAtMs != null && snapshot.earliestDueAtMs <= dueAtMs ->
                        AdoptionDrainActivationResult.Unchanged(snapshot)
                    else -> AdoptionDrainActivationResult.Armed(writeSchedule(schedule, dueAtMs, scope))
                }
            }
        }
    }

    @Synchronized
    override fun armEarlier(
        expectedStorageGeneration: String,
        expectedScheduleEpoch: Long,
        dueAtMs: Long,
    ): AdoptionDrainArmResult = writableDatabase.transaction {
        val schedule = schedule()
        val snapshot = schedule.snapshot
        // The due time only moves earlier and the active scope is kept. An equal or earlier armed
        // time leaves the row and its epoch untouched.
        when {
            snapshot.storageGeneration != expectedStorageGeneration -> AdoptionDrainArmResult.StaleGeneration(snapshot)
            snapshot.scheduleEpoch != expectedScheduleEpoch -> AdoptionDrainArmResult.Contended(snapshot)
            snapshot.earliestDueAtMs != null && snapshot.earliestDueAtMs <= dueAtMs -> AdoptionDrainArmResult.Unchanged(snapshot)
            else -> AdoptionDrainArmResult.Armed(writeSchedule(schedule, dueAtMs, schedule.activeScope))
        }
    }

    /**
     * Only the work queued for the current generation and epoch may claim, and only once the
     * schedule is due and no other lease is held.
     */
    @Synchronized
    override fun claim(token: AdoptionDrainWorkToken, nowMs: Long): AdoptionDrainClaimResult {
        val schedule = readableDatabase.schedule()
        val snapshot = schedule.snapshot
        val dueAtMs = snapshot.earliestDueAtMs
        val scope = schedule.activeScope
        // The checks run in order: a token of another generation or epoch is Stale first, then an
        // idle schedule, then a lease already held, then a due time still ahead.
        return when {
            token != snapshot.token() -> AdoptionDrainClaimResult.Stale(snapshot)
            dueAtMs == null || scope == null -> AdoptionDrainClaimResult.Idle(snapshot)
            lease != null -> AdoptionDrainClaimResult.Busy(snapshot)
            // A claim copies the snapshot's generation and epoch into a lease with a fresh id. The
            // schedule row is not written, so a claim never moves the epoch.
            dueAtMs > nowMs -> AdoptionDrainClaimResult.NotDue(snapshot)
            else -> AdoptionDrainLease(snapshot.storageGeneration, snapshot.scheduleEpoch, newId(), scope)
                .also { lease = it }
                .let { AdoptionDrainClaimResult.Claimed(snapshot, it) }
        }
    }

    @Synchronized
    override fun authorizeHttpAttempt(lease: AdoptionDrainLease, nowMs: Long): AdoptionDrainHttpAttemptResult =
        if (lease != this.lease) {
            AdoptionDrainHttpAttemptResult.Stale(readScheduleSnapshot())
        } else {
            AdoptionDrainHttpAttemptResult.Authorized(AdoptionDrainHttpAttemptPermit(lease, ++httpAttemptSequence))
        }

    /**
     * Ends the lease and schedules the next run at the scope's earliest remaining entry, or idles
     * the schedule when nothing is left. A schedule armed for another scope during the run is kept.
     */
    @Synchronized
    override fun reconcileAfterRun(
        lease: AdoptionDrainLease,
        nowMs: Long,
        httpAttemptSettlement: AdoptionDrainHttpAttemptSettlement?,
    ): AdoptionDrainReconcileResult = writableDatabase.transaction {
        // A lease that is not the one held, such as one already ended, changes nothing and only
        // reports the current schedule.
        if (lease != this@AdoptionOutboxStore.lease) return@transaction AdoptionDrainReconcileResult.Stale(schedule().snapshot)
        this@AdoptionOutboxStore.lease = null
        val current = schedule()
        // If another scope was armed during the run, that arming is kept as it is. Otherwise the
        // lease's scope is re-armed at its earliest remaining entry, or idled with null when its
        // outbox is empty.
        val otherArmed = current.armedForAnotherScope(lease)
        val dueAtMs = if (otherArmed) current.snapshot.earliestDueAtMs else earliestAttemptLocked(lease.deliveryScope)
        val scope = if (otherArmed) current.activeScope else lease.deliveryScope
        // A finished run resets the offline count, so the next no-network deferral starts again
        // from the first delay.
        val snapshot = writeSchedule(current, dueAtMs, scope, offlineCount = 0)
        if (dueAtMs == null) AdoptionDrainReconcileResult.Idle(snapshot) else AdoptionDrainReconcileResult.Scheduled(snapshot)
    }

    /**
     * The scope's entries could not be delivered under the current session or policy: they stay
     * stored and the schedule idles until the scope is activated again, unless another scope was
     * armed during the run.
     */
    @Synchronized
    override fun parkAfterRun(
        lease: AdoptionDrainLease,
        nowMs: Long,
        httpAttemptSettlement: AdoptionDrainHttpAttemptSettlement?,
    ): AdoptionDrainParkResult = writableDatabase.transaction {
        if (lease != this@AdoptionOutboxStore.lease) return@transaction AdoptionDrainParkResult.Stale(schedule().snapshot)
        this@AdoptionOutboxStore.lease = null
        val current = schedule()
        if (current.armedForAnotherScope(lease)) {
            AdoptionDrainParkResult.Scheduled(writeSchedule(current, current.snapshot.earliestDueAtMs, current.activeScope))
        } else {
            // Parking writes a null due time but keeps the lease's scope active, so claim reports
            // Idle until activateScope arms it again.
            AdoptionDrainParkResult.Parked(writeSchedule(current, null, lease.deliveryScope))
        }
    }

    @Synchronized
    override fun deferAfterNoNetwork(lease: AdoptionDrainLease, nowMs: Long): AdoptionDrainOfflineResult =
        writableDatabase.transaction {
            if (lease != this@AdoptionOutboxStore.lease) return@transaction AdoptionDrainOfflineResult.Stale(schedule().snapshot)
            this@AdoptionOutboxStore.lease = null
            val schedule = schedule()
            // Each consecutive no-network run raises the stored count by one, and offlineDelayMs
            // grows the wait with it; reconcileAfterRun resets the count.
            val observationCount = schedule.offlineCount + 1
            val nextDueAtMs = AdoptionDrainDeliveryPolicy.saturatingAdd(nowMs, AdoptionDrainDeliveryPolicy.offlineDelayMs(observationCount))
            // The offline due time is written even when another scope is active, replacing that
            // scope's due time.
            val scope = if (schedule.armedForAnotherScope(lease)) schedule.activeScope else lease.deliveryScope
            val snapshot = writeSchedule(schedule, nextDueAtMs, scope, offlineCount = observationCount)
            AdoptionDrainOfflineResult.Deferred(snapshot, observationCount, nextDueAtMs)
        }

    /**
     * Frees the lease and leaves the schedule as it was, so the retried work claims again.
     */
    @Synchronized
    override fun releaseAfterUnexpectedFailure(lease: AdoptionDrainLease, nowMs: Long) {
        // A stale lease is ignored. The epoch is not touched, so the same token can claim again.
        if (lease == this.lease) this.lease = null
    }

    @Synchronized
    override fun readRetentionScheduleSnapshot(): AdoptionRetentionScheduleSnapshot =
        readableDatabase.retentionSnapshot()

    /**
     * Deletes the opening-resume and live-content checkpoints that have expired.
     */
    @Synchronized
    override fun runRetentionMaintenance(token: AdoptionRetentionWorkToken, nowMs: Long): AdoptionRetentionRunResult =
        writableDatabase.transaction {
            // The token must match the current retention snapshot, and the run is refused while
            // the earliest expiry is still ahead. With no checkpoints at all, the run still
            // happens and deletes nothing.
            val snapshot = retentionSnapshot()
            val expiryAtMs = snapshot.earliestExpiryAtMs
            when {
                token != snapshot.token() -> AdoptionRetentionRunResult.Stale(snapshot)
                expiryAtMs != null && expiryAtMs > nowMs -> AdoptionRetentionRunResult.NotDue(snapshot)
                else -> {
                    val expired = arrayOf(nowMs.toString())
                    // A row that expires exactly at nowMs is deleted here, matching the loads,
                    // which only return rows that expire after nowMs.
                    val openingDeleted = delete(TABLE_OPENING_RESUME, "expires_at_ms <= ?", expired).toLong()
                    val liveContentDeleted = delete(TABLE_LIVE_CONTENT, "expires_at_ms <= ?", expired).toLong()
                    // The retention epoch moves only when something was deleted; the permit is
                    // then the new snapshot, and otherwise null. The outbox and ledger counts are
                    // zero because only the two checkpoint tables are pruned.
                    val pruned = if (openingDeleted + liveContentDeleted > 0) bumpRetentionEpoch() else snapshot
                    AdoptionRetentionRunResult.Completed(
                        AdoptionRetentionPruneResult(
                            outboxDeleted = 0L,
                            openingDeleted = openingDeleted,
                            liveContentDeleted = liveContentDeleted,
                            operationLedgerDeleted = 0L,
                            retentionSnapshot = pruned,
                            retentionPermit = pruned.takeIf { it != snapshot },
                            drainPermit = null,
                        ),
                    )
                }
            }
        }

    /**
     * Appends each item under the scope's durable stream identity and applies the checkpoint
     * mutation in the same transaction. A newly inserted event arms the drain for its scope.
     */
    private fun appendAndUpdate(
        scope: AdoptionDeliveryScope,
        items: List<AdoptionBatchItem>,
        nowMs: Long,
        mutate: SQLiteDatabase.() -> Boolean,
    ): AdoptionOutboxAppendBatchResult = writableDatabase.transaction {
        // Items are appended in list order, so their client sequences follow the list. A
        // conflicting item throws and rolls back the earlier appends along with the checkpoint
        // change.
        val events = items.map { item -> appendLocked(scope, item, nowMs) }
        // mutate runs after the appends inside the same transaction, so a checkpoint and its
        // events commit together or not at all.
        val retentionPermit = if (mutate()) bumpRetentionEpoch() else null
        val schedule = schedule()
        val dueAtMs = schedule.snapshot.earliestDueAtMs
        // The drain is armed at nowMs only when a new row was inserted and the schedule is not
        // already due for this scope. For example, with scope A armed at 2 000, an insert at 1 500
        // re-arms A at 1 500, while an insert at 2 500 leaves the row alone. Arming this scope
        // takes the schedule over from any other scope.
        val schedulePermit = if (
            events.any { it.disposition == AdoptionOutboxAppendDisposition.Inserted } &&
            (schedule.activeScope != scope || dueAtMs == null || dueAtMs > nowMs)
        ) {
            writeSchedule(schedule, nowMs, scope)
        } else {
            null
        }
        AdoptionOutboxAppendBatchResult(events, schedulePermit, retentionPermit)
    }

    private fun SQLiteDatabase.appendLocked(
        scope: AdoptionDeliveryScope,
        item: AdoptionBatchItem,
        nowMs: Long,
    ): AdoptionOutboxAppendResult {
        // Finds an earlier append of the same event id in this scope, together with the client
        // sequence it was stored with.
        val existing = query(
            TABLE_OUTBOX,
            arrayOf("item_json", "client_sequence"),
            "$SCOPE_WHERE AND event_id = ?",
            scopeArgs(scope) + item.eventId,
            null,
            null,
            null,
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) to cursor.getLong(1) else null }
        val (streamId, nextSequence) = streamLocked(scope)
        if (existing != null) {
            // The same event appended again is reported as present; another payload under its id
            // is a conflict.
            val (storedJson, clientSequence) = existing
            val stored = AdoptionBatchItem.fromJsonString(storedJson)
            // The new item gets the stored stream id and client sequence before the comparison, so
            // only a difference in the payload counts as a conflict.
            if (stored != item.withStorageIdentity(stored.envelope.eventStreamId, clientSequence)) {
                throw AdoptionOutboxConflictException(item.eventId)
            }
            return AdoptionOutboxAppendResult(item.eventId, AdoptionOutboxAppendDisposition.AlreadyPresent, clientSequence)
        }
        insertOrThrow(TABLE_OUTBOX, null, ContentValues().apply {
            put("environment", scope.environment.storageKey)
            put("owner_scope_id", scope.ownerScopeId)
            put("event_id", item.eventId)
            put("client_sequence", nextSequence)
            // The stored JSON carries the stream id and client sequence, which is how peekReady
            // and later duplicate checks get them back.
            put("item_json", item.withStorageIdentity(streamId, nextSequence).toJsonString())
            put("attempt_count", 0)
            put("next_attempt_at_ms", nowMs)
            put("created_at_ms", nowMs)
        })
        // Each inserted event takes the current value, and the next one gets one more, so the
        // first two events of a new scope carry 1 and 2.
        update(TABLE_STREAMS, ContentValues().apply { put("next_client_sequence", nextSequence + 1) }, SCOPE_WHERE, scopeArgs(scope))
        return AdoptionOutboxAppendResult(item.eventId, AdoptionOutboxAppendDisposition.Inserted, nextSequence)
    }

    /** The scope's event stream id and its next client sequence, starting at 1. */
    private fun SQLiteDatabase.streamLocked(scope: AdoptionDeliveryScope): Pair<String, Long> {
        // Returns from inside use when the scope's row exists; otherwise a new stream id comes
        // from newId.
        query(TABLE_STREAMS, arrayOf("stream_id", "next_client_sequence"), SCOPE_WHERE, scopeArgs(scope), null, null, null)
            .use { cursor -> if (cursor.moveToFirst()) return cursor.getString(0) to cursor.getLong(1) }
        val streamId = newId()
        insertOrThrow(TABLE_STREAMS, null, ContentValues().apply {
            put("environment", scope.environment.storageKey)
            put("owner_scope_id", scope.ownerScopeId)
            put("stream_id", streamId)
            put("next_client_sequence", 1L)
        })
        return streamId to 1L
    }

    private fun SQLiteDatabase.deleteEntry(entry: AdoptionOutboxEntry): Boolean =
        delete(TABLE_OUTBOX, "sequence = ?", arrayOf(entry.sequence.toString())) > 0

    private fun SQLiteDatabase.countLocked(kind: String, bucket: String, nowMs: Long) {
        // This is an upsert on kind and bucket. The first occurrence inserts a count of 1; later
        // ones add 1 and move last_occurred_at_ms to the new time.
        execSQL(
            "INSERT INTO $TABLE_COUNTERS(kind, bucket, count, last_occurred_at_ms) VALUES (?, ?, 1, ?) " +
                "ON CONFLICT(kind, bucket) DO UPDATE SET count = count + 1, last_occurred_at_ms = excluded.last_occurred_at_ms",
            arrayOf<Any>(kind, bucket, nowMs),
        )
    }

    /**
     * MIN over no rows yields a single NULL, which maps to null: the scope has nothing pending.
     */
    private fun SQLiteDatabase.earliestAttemptLocked(scope: AdoptionDeliveryScope): Long? =
        rawQuery("SELECT MIN(next_attempt_at_ms) FROM $TABLE_OUTBOX WHERE $SCOPE_WHERE", scopeArgs(scope)).use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
        }

    /**
     * Splits the schedule row into the snapshot handed to callers and the active scope and offline
     * count that the store keeps to itself.
     */
    private class Schedule(
        val snapshot: AdoptionDrainScheduleSnapshot,
        val activeScope: AdoptionDeliveryScope?,
        val offlineCount: Int,
    )

    /**
     * check throws if the single row is missing; onCreate inserts it and nothing here deletes it.
     */
    private fun SQLiteDatabase.schedule(): Schedule =
        query(TABLE_SCHEDULE, null, "id = 1", null, null, null, null).use { cursor ->
            check(cursor.moveToFirst())
            /**
             * A null active environment means no active scope, whatever the owner column holds.
             */
            val environment = cursor.optionalString("active_environment")
            Schedule(
                snapshot = AdoptionDrainScheduleSnapshot(
                    storageGeneration = cursor.string("storage_generation"),
                    scheduleEpoch = cursor.long("drain_epoch"),
                    earliestDueAtMs = cursor.optionalLong("earliest_due_at_ms"),
                ),
                activeScope = environment?.let {
                    AdoptionDeliveryScope(BackendEnvironment.fromStorageKey(it), cursor.string("active_owner_scope_id"))
                },
                offlineCount = cursor.int("offline_count"),
            )
        }

    /** Whether an append or activation armed another scope than the lease's while its run was in flight. */
    private fun Schedule.armedForAnotherScope(lease: AdoptionDrainLease): Boolean =
        activeScope != lease.deliveryScope && snapshot.earliestDueAtMs != null

    /** Every schedule change advances the epoch, which makes work queued for the old one stale. */
    private fun SQLiteDatabase.writeSchedule(
        schedule: Schedule,
        dueAtMs: Long?,
        scope: AdoptionDeliveryScope?,
        offlineCount: Int = schedule.offlineCount,
    ): AdoptionDrainScheduleSnapshot {
        // The generation stays the same. The epoch rises by one, and the due time, scope and
        // offline count are replaced along with it.
        val snapshot = schedule.snapshot.copy(scheduleEpoch = schedule.snapshot.scheduleEpoch + 1, earliestDueAtMs = dueAtMs)
        update(TABLE_SCHEDULE, ContentValues().apply {
            put("drain_epoch", snapshot.scheduleEpoch)
            put("earliest_due_at_ms", dueAtMs)
            put("active_environment", scope?.environment?.storageKey)
            put("active_owner_scope_id", scope?.ownerScopeId)
            put("offline_count", offlineCount)
        }, "id = 1", null)
        return snapshot
    }

    private fun SQLiteDatabase.retentionSnapshot(): AdoptionRetentionScheduleSnapshot {
        // Gives the earliest expiry across both checkpoint tables, or null when both are empty.
        val earliestExpiry = rawQuery(
            "SELECT MIN(expires_at_ms) FROM (SELECT expires_at_ms FROM $TABLE_OPENING_RESUME " +
                "UNION ALL SELECT expires_at_ms FROM $TABLE_LIVE_CONTENT)",
            null,
        ).use { cursor -> if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null }
        return query(TABLE_SCHEDULE, arrayOf("storage_generation", "retention_epoch"), "id = 1", null, null, null, null).use { cursor ->
            check(cursor.moveToFirst())
            AdoptionRetentionScheduleSnapshot(cursor.getString(0), cursor.getLong(1), earliestExpiry)
        }
    }

    private fun SQLiteDatabase.bumpRetentionEpoch(): AdoptionRetentionScheduleSnapshot {
        // Bumping the epoch makes any retention token issued for the previous snapshot stale.
        execSQL("UPDATE $TABLE_SCHEDULE SET retention_epoch = retention_epoch + 1 WHERE id = 1")
        return retentionSnapshot()
    }

    private fun openingResumeValues(scope: AdoptionDeliveryScope, checkpoint: AdoptionOpeningResumeCheckpoint) =
        ContentValues().apply {
            put("environment", scope.environment.storageKey)
            put("owner_scope_id", scope.ownerScopeId)
            put("resume_id", checkpoint.reference.resumeId)
            put("version", checkpoint.reference.version)
            put("auth_session_scope_fingerprint", checkpoint.authSessionScopeFingerprint)
            put("request_id", checkpoint.requestId)
            put("record_id", checkpoint.recordId)
            put("interaction_id", checkpoint.interactionId)
            put("presentation_id", checkpoint.presentationId)
            put("source_fingerprint", checkpoint.sourceFingerprint)
            put("host_fence_fingerprint", checkpoint.hostFenceFingerprint)
            put("candidates_json", encodeOpeningResumeCandidates(checkpoint.candidates))
            put("interaction_started_at_ms", checkpoint.interactionStartedAtMs)
            put("generation_started_at_ms", checkpoint.generationStartedAtMs)
            put("last_activity_at_ms", checkpoint.lastActivityAtMs)
            put("expires_at_ms", checkpoint.expiresAtMs)
        }

    private fun liveContentValues(scope: AdoptionDeliveryScope, checkpoint: AdoptionLiveContentCheckpoint) =
        ContentValues().apply {
            put("environment", scope.environment.storageKey)
            put("owner_scope_id", scope.ownerScopeId)
            put("document_fence_fingerprint", checkpoint.documentFenceFingerprint)
            put("content_instance_id", checkpoint.reference.contentInstanceId)
            put("version", checkpoint.reference.version)
            put("task_type", checkpoint.taskType.wireValue)
            put("request_id", checkpoint.requestId)
            put("record_id", checkpoint.recordId)
            put("interaction_id", checkpoint.interactionId)
            put("content_phase", checkpoint.contentPhase.wireValue)
            put("generated_text_fingerprint", checkpoint.generatedTextFingerprint)
            put("generated_length", checkpoint.generatedLength)
            put("interaction_started_at_ms", checkpoint.interactionStartedAtMs)
            put("last_activity_at_ms", checkpoint.lastActivityAtMs)
            put("expires_at_ms", checkpoint.expiresAtMs)
        }

    /** The transaction commits only when block returns, so a throw rolls back every write in it. */
    private inline fun <T> SQLiteDatabase.transaction(block: SQLiteDatabase.() -> T): T {
        beginTransaction()
        return try {
            block().also { setTransactionSuccessful() }
        } finally {
            endTransaction()
        }
    }

    /**
     * Bound in the order of SCOPE_WHERE: the environment's storage key first, then the owner scope
     * id.
     */
    private fun scopeArgs(scope: AdoptionDeliveryScope) = arrayOf(scope.environment.storageKey, scope.ownerScopeId)

    private fun Cursor.string(column: String): String = getString(getColumnIndexOrThrow(column))
    private fun Cursor.optionalString(column: String): String? = getColumnIndexOrThrow(column).takeUnless(::isNull)?.let(::getString)
    private fun Cursor.long(column: String): Long = getLong(getColumnIndexOrThrow(column))
    /**
     * Checks for SQL NULL first, so an idle schedule's due time reads as null.
     */
    private fun Cursor.optionalLong(column: String): Long? = getColumnIndexOrThrow(column).takeUnless(::isNull)?.let(::getLong)
    private fun Cursor.int(column: String): Int = getInt(getColumnIndexOrThrow(column))

    companion object {
        const val DATABASE_NAME = "adoption_v2_outbox.db"
        private const val DATABASE_VERSION = 1
        // The largest limit that peekReady accepts.
        private const val MAX_BATCH_EVENTS = 50
        private const val TABLE_OUTBOX = "adoption_outbox"
        private const val TABLE_STREAMS = "adoption_streams"
        private const val TABLE_COUNTERS = "adoption_counters"
        private const val TABLE_OPENING_RESUME = "adoption_opening_resume"
        private const val TABLE_LIVE_CONTENT = "adoption_live_content"
        private const val TABLE_SCHEDULE = "adoption_schedule"
        private const val KIND_DEAD_LETTER = "dead_letter"
        private const val KIND_UNSCOPED_GAP = "unscoped_gap"
        private const val SCOPE_WHERE = "environment = ? AND owner_scope_id = ?"
        private const val SCOPE_COLUMNS = "environment TEXT NOT NULL, owner_scope_id TEXT NOT NULL"
        // The autoincrement sequence orders delivery within a scope. The unique constraint backs
        // the per-scope duplicate check on event id.
        private const val CREATE_OUTBOX = """
            CREATE TABLE $TABLE_OUTBOX (
              sequence INTEGER PRIMARY KEY AUTOINCREMENT, $SCOPE_COLUMNS,
              event_id TEXT NOT NULL, client_sequence INTEGER NOT NULL, item_json TEXT NOT NULL,
              attempt_count INTEGER NOT NULL DEFAULT 0 CHECK (attempt_count >= 0),
              next_attempt_at_ms INTEGER NOT NULL, last_error TEXT, created_at_ms INTEGER NOT NULL,
              UNIQUE(environment, owner_scope_id, event_id)
            )
        """
        private const val CREATE_OUTBOX_INDEX =
            "CREATE INDEX idx_adoption_outbox_scope ON $TABLE_OUTBOX(environment, owner_scope_id, sequence)"
        private const val CREATE_STREAMS = """
            CREATE TABLE $TABLE_STREAMS (
              $SCOPE_COLUMNS, stream_id TEXT NOT NULL, next_client_sequence INTEGER NOT NULL,
              PRIMARY KEY(environment, owner_scope_id)
            )
        """
        private const val CREATE_COUNTERS = """
            CREATE TABLE $TABLE_COUNTERS (
              kind TEXT NOT NULL, bucket TEXT NOT NULL, count INTEGER NOT NULL, last_occurred_at_ms INTEGER NOT NULL,
              PRIMARY KEY(kind, bucket)
            )
        """
        private const val CREATE_OPENING_RESUME = """
            CREATE TABLE $TABLE_OPENING_RESUME (
              $SCOPE_COLUMNS, resume_id TEXT NOT NULL, version INTEGER NOT NULL,
              auth_session_scope_fingerprint TEXT NOT NULL, request_id TEXT NOT NULL, record_id TEXT NOT NULL,
              interaction_id TEXT NOT NULL, presentation_id TEXT NOT NULL, source_fingerprint TEXT NOT NULL,
              host_fence_fingerprint TEXT, candidates_json TEXT NOT NULL,
              interaction_started_at_ms INTEGER NOT NULL, generation_started_at_ms INTEGER NOT NULL,
              last_activity_at_ms INTEGER NOT NULL, expires_at_ms INTEGER NOT NULL,
              PRIMARY KEY(environment, owner_scope_id, resume_id)
            )
        """
        private const val CREATE_LIVE_CONTENT = """
            CREATE TABLE $TABLE_LIVE_CONTENT (
              $SCOPE_COLUMNS, document_fence_fingerprint TEXT NOT NULL, content_instance_id TEXT NOT NULL,
              version INTEGER NOT NULL, task_type TEXT NOT NULL, request_id TEXT NOT NULL, record_id TEXT NOT NULL,
              interaction_id TEXT NOT NULL, content_phase TEXT NOT NULL, generated_text_fingerprint TEXT NOT NULL,
              generated_length INTEGER NOT NULL, interaction_started_at_ms INTEGER NOT NULL,
              last_activity_at_ms INTEGER NOT NULL, expires_at_ms INTEGER NOT NULL,
              PRIMARY KEY(environment, owner_scope_id, document_fence_fingerprint)
            )
        """
        // The CHECK on id keeps the schedule to a single row.
        private const val CREATE_SCHEDULE = """
            CREATE TABLE $TABLE_SCHEDULE (
              id INTEGER PRIMARY KEY CHECK (id = 1), storage_generation TEXT NOT NULL,
              drain_epoch INTEGER NOT NULL, earliest_due_at_ms INTEGER,
              active_environment TEXT, active_owner_scope_id TEXT, offline_count INTEGER NOT NULL,
              retention_epoch INTEGER NOT NULL
            )
        """

        /** Jittered exponential delay of the drain policy: attempt 1 waits 0.5–1 s, later ones up to 6 h. */
        fun defaultRetryDelayMs(attempt: Int): Long = AdoptionDrainDeliveryPolicy.retryDelayMs(attempt, RetryDelayJitter)
    }
}
