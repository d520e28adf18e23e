/*
 * Keeps product analytics events in a local SQLite outbox, one row per event, scoped by backend
 * environment and user, until the backend acknowledges them. append stores each event as pending
 * and due at once. peekReady reads due pending or retry rows oldest first without changing them.
 * After a send, the caller either applies the receipts (acknowledged rows are deleted, the rest
 * are dead-lettered) or calls markRetry or markDeadLetter. Every public method is synchronized on
 * the store, and state changes only touch rows that are still pending or retry, so a dead-lettered
 * row stays as it is until deleteEnvironment removes it.
 */
package ai.prileno.keyboard.app.analytics

import ai.prileno.keyboard.core.BackendEnvironment
import ai.prileno.keyboard.core.ProductAnalyticsEventReceipt
import ai.prileno.keyboard.core.ProductAnalyticsEventV3
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Holds the application context rather than the given one, so the helper does not keep a
 * shorter-lived context alive; databaseName lets a caller point the store at another file.
 */
class ProductAnalyticsOutboxStore(
    context: Context,
    databaseName: String = DATABASE_NAME,
) : SQLiteOpenHelper(context.applicationContext, databaseName, null, DATABASE_VERSION) {
    /**
     * Creates the table and the index that the ready and count queries filter on.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_TABLE)
        db.execSQL(CREATE_READY_INDEX)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Idempotent by environment, user and event id: returns true when a row is inserted, false
     * when the same id is already stored with identical JSON, and throws a conflict exception when
     * the id is stored with different JSON.
     */
    @Synchronized
    fun append(
        environment: BackendEnvironment,
        userId: String,
        event: ProductAnalyticsEventV3,
        nowMs: Long,
    ): Boolean {
        require(userId.isNotBlank())
        // The unique constraint on the same three columns allows at most one match, so the query
        // reads a single row.
        val existing = writableDatabase.query(
            TABLE,
            arrayOf(COLUMN_EVENT_JSON),
            "$COLUMN_ENVIRONMENT = ? AND $COLUMN_USER_ID = ? AND $COLUMN_EVENT_ID = ?",
            arrayOf(environment.storageKey, userId, event.eventId),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getString(0)
            } else {
                null
            }
        }
        // The comparison is on the exact serialized string, so any difference in the produced JSON
        // counts as a conflict.
        val canonical = event.toJsonString()
        if (existing != null) {
            if (existing != canonical) throw ProductAnalyticsOutboxConflictException(event.eventId)
            return false
        }
        // New rows start pending with zero attempts and become due at nowMs, so the next peekReady
        // can return them.
        writableDatabase.insertOrThrow(
            TABLE,
            null,
            ContentValues().apply {
                put(COLUMN_ENVIRONMENT, environment.storageKey)
                put(COLUMN_USER_ID, userId)
                put(COLUMN_EVENT_ID, event.eventId)
                put(COLUMN_EVENT_JSON, canonical)
                put(COLUMN_STATE, STATE_PENDING)
                put(COLUMN_ATTEMPT_COUNT, 0)
                put(COLUMN_NEXT_ATTEMPT_AT, nowMs)
                put(COLUMN_CREATED_AT, nowMs)
                put(COLUMN_UPDATED_AT, nowMs)
            },
        )
        return true
    }

    /**
     * Returns up to limit due entries in insertion order; limit must be between 1 and
     * MAX_BATCH_EVENTS.
     */
    @Synchronized
    fun peekReady(
        environment: BackendEnvironment,
        userId: String,
        limit: Int,
        nowMs: Long,
    ): List<ProductAnalyticsOutboxEntry> {
        require(limit in 1..MAX_BATCH_EVENTS)
        readableDatabase.query(
            TABLE,
            ENTRY_COLUMNS,
            "$COLUMN_ENVIRONMENT = ? AND $COLUMN_USER_ID = ? AND $COLUMN_STATE IN (?, ?)",
            arrayOf(environment.storageKey, userId, STATE_PENDING, STATE_RETRY),
            null,
            null,
            "$COLUMN_SEQUENCE ASC",
            limit.toString(),
        ).use { cursor ->
            val result = mutableListOf<ProductAnalyticsOutboxEntry>()
            // Example: sequences 5 (due), 6 (due at nowMs + 1000) and 7 (due) return only [5],
            // because row 6 holds back everything after it.
            while (cursor.moveToNext()) {
                val entry = cursor.toEntry(environment, userId)
                // Entries go out in sequence order; stop at the first one not yet due.
                if (entry.nextAttemptAtMs > nowMs) break
                result += entry
            }
            return result
        }
    }

    /**
     * Matches receipts to batch positions by their index field rather than by list order. Example:
     * three entries with statuses accepted, duplicate and rejected give accepted 2 and
     * deadLettered 1.
     */
    @Synchronized
    fun applyReceipts(
        expected: List<ProductAnalyticsOutboxEntry>,
        receipts: List<ProductAnalyticsEventReceipt>,
        nowMs: Long,
    ): ProductAnalyticsOutboxApplyResult {
        require(receipts.size == expected.size) { "receipt count does not match batch" }
        val byIndex = receipts.associateBy { it.index }
        // Equal sizes, unique indexes and the per-position lookup below mean that every index from
        // 0 to size - 1 must appear exactly once.
        require(byIndex.size == receipts.size) { "duplicate receipt index" }
        // Any failed require inside the block throws before the transaction is marked successful,
        // so deletes already made for earlier positions are rolled back.
        return writableDatabase.transaction {
            var accepted = 0
            var deadLettered = 0
            expected.indices.forEach { index ->
                val receipt = requireNotNull(byIndex[index]) { "missing receipt index $index" }
                // A receipt without an eventId is accepted at its position; one with an eventId
                // must match the entry at that position.
                require(receipt.eventId == null || receipt.eventId == expected[index].eventId) {
                    "receipt eventId mismatch at $index"
                }
                // Any status other than accepted or duplicate, including unknown strings,
                // dead-letters the row.
                when (receipt.status) {
                    "accepted", "duplicate" -> {
                        delete(TABLE, "$COLUMN_SEQUENCE = ?", arrayOf(expected[index].sequence.toString()))
                        accepted++
                    }
                    else -> {
                        update(
                            TABLE,
                            ContentValues().apply {
                                put(COLUMN_STATE, STATE_DEAD_LETTER)
                                // A receipt with no code still records a non-null error.
                                put(COLUMN_LAST_ERROR, receipt.code ?: "rejected")
                                put(COLUMN_UPDATED_AT, nowMs)
                            },
                            "$COLUMN_SEQUENCE = ? AND $COLUMN_STATE IN (?, ?)",
                            arrayOf(expected[index].sequence.toString(), STATE_PENDING, STATE_RETRY),
                        )
                        deadLettered++
                    }
                }
            }
            ProductAnalyticsOutboxApplyResult(accepted, deadLettered)
        }
    }

    /**
     * The attempt count is derived from the entry passed in, not from the stored row, so passing a
     * stale entry writes a count based on that entry.
     */
    @Synchronized
    fun markRetry(
        entries: List<ProductAnalyticsOutboxEntry>,
        reason: String,
        nowMs: Long,
        retryDelayMs: (Int) -> Long = ::defaultRetryDelayMs,
    ) {
        writableDatabase.transaction {
            entries.forEach { entry ->
                val nextAttemptCount = entry.attemptCount + 1
                update(
                    TABLE,
                    ContentValues().apply {
                        put(COLUMN_STATE, STATE_RETRY)
                        put(COLUMN_ATTEMPT_COUNT, nextAttemptCount)
                        // Negative delays are clamped to zero. Example with the default: an entry
                        // with attemptCount 2 becomes attempt 3 and is due at nowMs + 4000.
                        put(COLUMN_NEXT_ATTEMPT_AT, nowMs + retryDelayMs(nextAttemptCount).coerceAtLeast(0))
                        put(COLUMN_LAST_ERROR, reason)
                        put(COLUMN_UPDATED_AT, nowMs)
                    },
                    "$COLUMN_SEQUENCE = ? AND $COLUMN_STATE IN (?, ?)",
                    arrayOf(entry.sequence.toString(), STATE_PENDING, STATE_RETRY),
                )
            }
        }
    }

    /**
     * Moves the given rows to dead_letter without touching their attempt count or due time, which
     * keeps them out of peekReady and pendingCount.
     */
    @Synchronized
    fun markDeadLetter(entries: List<ProductAnalyticsOutboxEntry>, reason: String, nowMs: Long) {
        writableDatabase.transaction {
            entries.forEach { entry ->
                update(
                    TABLE,
                    ContentValues().apply {
                        put(COLUMN_STATE, STATE_DEAD_LETTER)
                        put(COLUMN_LAST_ERROR, reason)
                        put(COLUMN_UPDATED_AT, nowMs)
                    },
                    "$COLUMN_SEQUENCE = ? AND $COLUMN_STATE IN (?, ?)",
                    arrayOf(entry.sequence.toString(), STATE_PENDING, STATE_RETRY),
                )
            }
        }
    }

    /**
     * Removes every row for the environment, for all users and in all states, including
     * dead-lettered ones.
     */
    @Synchronized
    fun deleteEnvironment(environment: BackendEnvironment) {
        writableDatabase.transaction {
            delete(TABLE, "$COLUMN_ENVIRONMENT = ?", arrayOf(environment.storageKey))
        }
    }

    /**
     * Counts pending and retry rows whether or not they are due yet; dead-lettered rows are
     * excluded.
     */
    @Synchronized
    fun pendingCount(environment: BackendEnvironment, userId: String): Int {
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM $TABLE WHERE $COLUMN_ENVIRONMENT = ? AND $COLUMN_USER_ID = ? AND $COLUMN_STATE IN (?, ?)",
            arrayOf(environment.storageKey, userId, STATE_PENDING, STATE_RETRY),
        ).use { cursor ->
            check(cursor.moveToFirst())
            // COUNT(*) always yields one row, so the check above only guards the cursor.
            return cursor.getInt(0)
        }
    }

    /**
     * Commits only when the block returns normally; an exception skips setTransactionSuccessful,
     * so endTransaction rolls back and the exception propagates.
     */
    private inline fun <T> SQLiteDatabase.transaction(block: SQLiteDatabase.() -> T): T {
        beginTransaction()
        return try {
            block().also { setTransactionSuccessful() }
        } finally {
            endTransaction()
        }
    }

    /**
     * Environment and user are copied from the query arguments because the selected columns leave
     * them out; a null last_error column gives a null lastError.
     */
    private fun Cursor.toEntry(
        environment: BackendEnvironment,
        userId: String,
    ) = ProductAnalyticsOutboxEntry(
        sequence = getLong(getColumnIndexOrThrow(COLUMN_SEQUENCE)),
        environment = environment,
        userId = userId,
        event = ProductAnalyticsEventV3.fromJsonString(getString(getColumnIndexOrThrow(COLUMN_EVENT_JSON))),
        attemptCount = getInt(getColumnIndexOrThrow(COLUMN_ATTEMPT_COUNT)),
        nextAttemptAtMs = getLong(getColumnIndexOrThrow(COLUMN_NEXT_ATTEMPT_AT)),
        lastError = getColumnIndexOrThrow(COLUMN_LAST_ERROR).takeUnless(::isNull)?.let(::getString),
    )

    companion object {
        const val DATABASE_NAME = "product_analytics_v3_outbox.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE = "product_analytics_outbox"
        private const val COLUMN_SEQUENCE = "sequence"
        private const val COLUMN_ENVIRONMENT = "environment"
        private const val COLUMN_USER_ID = "user_id"
        private const val COLUMN_EVENT_ID = "event_id"
        private const val COLUMN_EVENT_JSON = "event_json"
        private const val COLUMN_STATE = "state"
        private const val COLUMN_ATTEMPT_COUNT = "attempt_count"
        private const val COLUMN_NEXT_ATTEMPT_AT = "next_attempt_at_ms"
        private const val COLUMN_LAST_ERROR = "last_error"
        private const val COLUMN_CREATED_AT = "created_at_ms"
        private const val COLUMN_UPDATED_AT = "updated_at_ms"
        private const val STATE_PENDING = "pending"
        private const val STATE_RETRY = "retry"
        private const val STATE_DEAD_LETTER = "dead_letter"
        // Upper bound for the batch size that peekReady accepts.
        private const val MAX_BATCH_EVENTS = 50
        // Must contain every column that toEntry reads, or getColumnIndexOrThrow fails at read
        // time.
        private val ENTRY_COLUMNS = arrayOf(
            COLUMN_SEQUENCE,
            COLUMN_EVENT_JSON,
            COLUMN_ATTEMPT_COUNT,
            COLUMN_NEXT_ATTEMPT_AT,
            COLUMN_LAST_ERROR,
        )
        // The state CHECK list has to stay in step with the STATE_ constants. AUTOINCREMENT means
        // sequence values are not reused after deletes, so sequence order stays insertion order.
        private const val CREATE_TABLE = """
            CREATE TABLE IF NOT EXISTS $TABLE (
              $COLUMN_SEQUENCE INTEGER PRIMARY KEY AUTOINCREMENT,
              $COLUMN_ENVIRONMENT TEXT NOT NULL,
              $COLUMN_USER_ID TEXT NOT NULL,
              $COLUMN_EVENT_ID TEXT NOT NULL,
              $COLUMN_EVENT_JSON TEXT NOT NULL,
              $COLUMN_STATE TEXT NOT NULL CHECK ($COLUMN_STATE IN ('pending', 'retry', 'dead_letter')),
              $COLUMN_ATTEMPT_COUNT INTEGER NOT NULL DEFAULT 0 CHECK ($COLUMN_ATTEMPT_COUNT >= 0),
              $COLUMN_NEXT_ATTEMPT_AT INTEGER NOT NULL,
              $COLUMN_LAST_ERROR TEXT,
              $COLUMN_CREATED_AT INTEGER NOT NULL,
              $COLUMN_UPDATED_AT INTEGER NOT NULL,
              UNIQUE($COLUMN_ENVIRONMENT, $COLUMN_USER_ID, $COLUMN_EVENT_ID)
            )
        """
        // Column order matches the filter on environment, user and state, followed by the sequence
        // ordering.
        private const val CREATE_READY_INDEX =
            "CREATE INDEX IF NOT EXISTS idx_product_analytics_outbox_ready " +
                "ON $TABLE($COLUMN_ENVIRONMENT, $COLUMN_USER_ID, $COLUMN_STATE, $COLUMN_SEQUENCE)"

        // Doubles from one second per attempt and is capped at five minutes. Example: attempt 1
        // gives 1000 ms, attempt 9 gives 256000 ms, and attempt 10 and later give 300000 ms.
        // Counts of zero or less also give 1000 ms, and the clamp to 18 keeps the shift bounded.
        fun defaultRetryDelayMs(nextAttemptCount: Int): Long {
            val exponent = (nextAttemptCount - 1).coerceIn(0, 18)
            return minOf(5 * 60_000L, 1_000L shl exponent)
        }
    }
}
