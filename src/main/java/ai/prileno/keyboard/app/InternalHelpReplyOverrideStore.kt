/*
 * Keeps an on/off flag and a JSON document of canned help replies in SharedPreferences, and hands
 * the replies out in order by advancing a stored cursor. Every public method runs under one
 * process-wide lock, reads through readEnabledLocked or readDocumentLocked, and writes through
 * commitLocked, which snapshots the keys it touches and writes them back if the commit fails.
 * Stored text is parsed by decode, which applies the same reply rules used when saving, so a
 * damaged value comes back as Invalid and is not used. Once a rollback itself throws, that
 * preferences object is marked unavailable and every later call on it reports Unavailable.
 */
package ai.prileno.keyboard.app

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.WeakHashMap

/**
 * The clock, revision ID source and commit step can be passed in; a throwing clock or ID source
 * makes saves and resets return Rejected, while a false or throwing commitEditor makes writes
 * return Unavailable.
 */
internal class InternalHelpReplyOverrideStore(
    private val prefs: SharedPreferences,
    private val nowEpochMs: () -> Long = { System.currentTimeMillis() },
    private val revisionIDFactory: () -> String = { UUID.randomUUID().toString() },
    private val commitEditor: (SharedPreferences.Editor) -> Boolean = { editor -> editor.commit() }
) {
    // Looks only at the flag, not the document, so Enabled can be reported while the stored
    // document is missing or invalid; claim is where the document gets checked.
    fun activation(): InternalHelpReplyOverrideActivation = synchronized(processLock) {
        when (val read = readEnabledLocked()) {
            is EnabledRead.Value -> if (read.enabled) {
                InternalHelpReplyOverrideActivation.Enabled
            } else {
                InternalHelpReplyOverrideActivation.Disabled
            }

            EnabledRead.Unavailable -> InternalHelpReplyOverrideActivation.Unavailable
        }
    }

    // The flag is read first, so an unreadable flag gives Unavailable without touching the
    // document; Missing and Invalid still carry the flag so a caller can show it next to the
    // problem.
    fun load(): InternalHelpReplyOverrideLoadResult = synchronized(processLock) {
        val enabled = when (val read = readEnabledLocked()) {
            is EnabledRead.Value -> read.enabled
            EnabledRead.Unavailable -> return@synchronized InternalHelpReplyOverrideLoadResult.Unavailable
        }
        when (val document = readDocumentLocked()) {
            is DocumentRead.Value -> InternalHelpReplyOverrideLoadResult.Loaded(
                enabled = enabled,
                document = document.document
            )

            DocumentRead.Missing -> InternalHelpReplyOverrideLoadResult.Missing(enabled)
            is DocumentRead.Invalid -> InternalHelpReplyOverrideLoadResult.Invalid(
                enabled = enabled,
                reason = document.reason
            )

            DocumentRead.Unavailable -> InternalHelpReplyOverrideLoadResult.Unavailable
        }
    }

    fun setEnabled(enabled: Boolean): InternalHelpReplyOverrideToggleResult = synchronized(processLock) {
        // Turning off needs no document and writes only the flag; a null from commitLocked and a
        // false commit both map to Unavailable.
        if (!enabled) {
            val committed = commitLocked(arrayOf(ENABLED_KEY)) {
                putBoolean(ENABLED_KEY, false)
            } ?: return@synchronized InternalHelpReplyOverrideToggleResult.Unavailable
            return@synchronized if (committed) {
                InternalHelpReplyOverrideToggleResult.Updated(enabled = false, document = null)
            } else {
                InternalHelpReplyOverrideToggleResult.Unavailable
            }
        }
        // This method only turns the flag on over a document that decodes cleanly; for a missing
        // or invalid document nothing is written and the reason is returned.
        when (val document = readDocumentLocked()) {
            is DocumentRead.Value -> {
                val committed = commitLocked(arrayOf(ENABLED_KEY)) {
                    putBoolean(ENABLED_KEY, true)
                } ?: return@synchronized InternalHelpReplyOverrideToggleResult.Unavailable
                if (committed) {
                    InternalHelpReplyOverrideToggleResult.Updated(enabled = true, document = document.document)
                } else {
                    InternalHelpReplyOverrideToggleResult.Unavailable
                }
            }

            DocumentRead.Missing -> InternalHelpReplyOverrideToggleResult.Rejected(
                InternalHelpReplyOverrideInvalidReason.MissingDocument
            )
            is DocumentRead.Invalid -> InternalHelpReplyOverrideToggleResult.Rejected(document.reason)
            DocumentRead.Unavailable -> InternalHelpReplyOverrideToggleResult.Unavailable
        }
    }

    fun saveReplies(replies: List<String>): InternalHelpReplyOverrideSaveResult = synchronized(processLock) {
        val normalizedReplies = when (val validation = validateReplies(replies)) {
            is InternalHelpReplyOverrideValidationResult.Valid -> validation.normalizedReplies
            is InternalHelpReplyOverrideValidationResult.Invalid -> return@synchronized InternalHelpReplyOverrideSaveResult.Rejected(
                validation.reason,
                validation.replyIndex
            )
        }
        // A throwing or null ID source falls back to an empty string, which isValidRevisionID
        // rejects; an ID with spaces around it is trimmed first, so " abc " is stored as "abc".
        val revisionID = runCatching { revisionIDFactory() }.getOrNull()?.trim() ?: ""
        if (!isValidRevisionID(revisionID)) {
            return@synchronized InternalHelpReplyOverrideSaveResult.Rejected(
                reason = InternalHelpReplyOverrideInvalidReason.InvalidRevisionID,
                replyIndex = null
            )
        }
        // A clock that throws or reports a negative time rejects the save, since decode would
        // later refuse a negative timestamp.
        val updatedAt = runCatching { nowEpochMs() }.getOrNull()
            ?.takeIf { it >= 0L } ?: return@synchronized InternalHelpReplyOverrideSaveResult.Rejected(
            reason = InternalHelpReplyOverrideInvalidReason.InvalidUpdatedAt,
            replyIndex = null
        )

        // Every save starts a new revision with cursor 0, so positions claimed from the old
        // replies are dropped along with them.
        val document = InternalHelpReplyOverrideDocument(
            schemaVersion = 1,
            revisionID = revisionID,
            cursor = 0,
            replies = normalizedReplies,
            updatedAtEpochMs = updatedAt
        )
        val encoded = try {
            encode(document)
        } catch (_: Exception) {
            return@synchronized InternalHelpReplyOverrideSaveResult.Unavailable
        }
        // Compares the actual encoded bytes against the same 256 KiB limit that validateReplies
        // estimated with a 128-character ID and the largest timestamp.
        if (encoded.toByteArray(Charsets.UTF_8).size > MAX_DOCUMENT_BYTES) {
            return@synchronized InternalHelpReplyOverrideSaveResult.Rejected(
                reason = InternalHelpReplyOverrideInvalidReason.DocumentTooLarge,
                replyIndex = null
            )
        }
        // Only the document key is written, so the flag keeps its value; if it was on, the new
        // replies can be claimed right away.
        val committed = commitLocked(arrayOf(DOCUMENT_KEY)) {
            putString(DOCUMENT_KEY, encoded)
        } ?: return@synchronized InternalHelpReplyOverrideSaveResult.Unavailable
        if (committed) {
            InternalHelpReplyOverrideSaveResult.Saved(document)
        } else {
            InternalHelpReplyOverrideSaveResult.Unavailable
        }
    }

    fun reset(): InternalHelpReplyOverrideResetResult = synchronized(processLock) {
        // Rewinds an existing valid document: revision ID and replies are kept, the cursor goes
        // back to 0 and the timestamp is refreshed; a missing or invalid document is reported and
        // left untouched.
        when (val document = readDocumentLocked()) {
            is DocumentRead.Value -> {
                val updatedAt = runCatching { nowEpochMs() }.getOrNull()
                    ?.takeIf { it >= 0L } ?: return@synchronized InternalHelpReplyOverrideResetResult.Rejected(
                    InternalHelpReplyOverrideInvalidReason.InvalidUpdatedAt
                )
                val reset = document.document.copy(cursor = 0, updatedAtEpochMs = updatedAt)
                val committed = commitLocked(arrayOf(DOCUMENT_KEY)) {
                    // encode runs inside the edit block, so if it throws, commitLocked restores
                    // the key and the result is Unavailable.
                    putString(DOCUMENT_KEY, encode(reset))
                } ?: return@synchronized InternalHelpReplyOverrideResetResult.Unavailable
                if (committed) {
                    InternalHelpReplyOverrideResetResult.Reset(reset)
                } else {
                    InternalHelpReplyOverrideResetResult.Unavailable
                }
            }

            DocumentRead.Missing -> InternalHelpReplyOverrideResetResult.Rejected(
                InternalHelpReplyOverrideInvalidReason.MissingDocument
            )
            is DocumentRead.Invalid -> InternalHelpReplyOverrideResetResult.Rejected(document.reason)
            DocumentRead.Unavailable -> InternalHelpReplyOverrideResetResult.Unavailable
        }
    }

    fun clear(): InternalHelpReplyOverrideClearResult = synchronized(processLock) {
        // Both keys are snapshotted and changed in one commit, so a failed commit restores flag
        // and document together; the flag is written as false, not removed.
        val committed = commitLocked(arrayOf(ENABLED_KEY, DOCUMENT_KEY)) {
            putBoolean(ENABLED_KEY, false)
            remove(DOCUMENT_KEY)
        } ?: return@synchronized InternalHelpReplyOverrideClearResult.Unavailable
        if (committed) {
            InternalHelpReplyOverrideClearResult.Cleared
        } else {
            InternalHelpReplyOverrideClearResult.Unavailable
        }
    }

    fun claim(mode: InternalHelpReplyOverrideMode): InternalHelpReplyOverrideClaimResult = synchronized(processLock) {
        // Claims are refused while disabled, before the document is read at all.
        when (val read = readEnabledLocked()) {
            is EnabledRead.Value -> if (!read.enabled) {
                return@synchronized InternalHelpReplyOverrideClaimResult.Disabled
            }
            EnabledRead.Unavailable -> return@synchronized InternalHelpReplyOverrideClaimResult.Unavailable
        }

        val document = when (val read = readDocumentLocked()) {
            is DocumentRead.Value -> read.document
            DocumentRead.Missing -> return@synchronized InternalHelpReplyOverrideClaimResult.Invalid(
                InternalHelpReplyOverrideInvalidReason.MissingDocument
            )
            is DocumentRead.Invalid -> return@synchronized InternalHelpReplyOverrideClaimResult.Invalid(read.reason)
            DocumentRead.Unavailable -> return@synchronized InternalHelpReplyOverrideClaimResult.Unavailable
        }
        // decode keeps the cursor within 0 to replies.size, so this is never negative. Example:
        // five replies with cursor 3 leave 2, and a Multiple mode whose requiredReplyCount is
        // above 2 gets InsufficientForMultiple(2).
        val remainingReplies = document.replies.size - document.cursor
        when {
            remainingReplies == 0 -> InternalHelpReplyOverrideClaimResult.Exhausted
            mode == InternalHelpReplyOverrideMode.Multiple && remainingReplies < mode.requiredReplyCount -> {
                InternalHelpReplyOverrideClaimResult.InsufficientForMultiple(remainingReplies)
            }
            else -> {
                val nextCursor = document.cursor
                // toList copies the slice so the result is not a view of the document's list; with
                // cursor 3 and requiredReplyCount 2 this takes indices 3 and 4 and stores cursor
                // 5.
                val claimedReplies = document.replies.subList(nextCursor, nextCursor + mode.requiredReplyCount).toList()
                val advanced = document.copy(cursor = nextCursor + claimedReplies.size)
                // The advanced cursor is committed before the replies are returned, so a failed
                // write returns Unavailable and the same replies stay available for the next
                // claim.
                val committed = commitLocked(arrayOf(DOCUMENT_KEY)) {
                    putString(DOCUMENT_KEY, encode(advanced))
                } ?: return@synchronized InternalHelpReplyOverrideClaimResult.Unavailable
                if (!committed) {
                    return@synchronized InternalHelpReplyOverrideClaimResult.Unavailable
                }
                // startIndex is the cursor before this claim advanced it.
                InternalHelpReplyOverrideClaimResult.Claimed(
                    revisionID = document.revisionID,
                    startIndex = nextCursor,
                    mode = mode,
                    replies = claimedReplies
                )
            }
        }
    }

    private fun readEnabledLocked(): EnabledRead {
        // A ClassCastException from a non-boolean value under the key is caught too, so it shows
        // as Unavailable, not as disabled.
        if (prefs in unavailablePreferences) return EnabledRead.Unavailable
        return try {
            EnabledRead.Value(prefs.getBoolean(ENABLED_KEY, false))
        } catch (_: Exception) {
            EnabledRead.Unavailable
        }
    }

    // A null string means the key is absent and gives Missing; a failed read, including a
    // non-string value under the key, gives Unavailable rather than Invalid.
    private fun readDocumentLocked(): DocumentRead {
        if (prefs in unavailablePreferences) return DocumentRead.Unavailable
        val encoded = try {
            prefs.getString(DOCUMENT_KEY, null)
        } catch (_: Exception) {
            return DocumentRead.Unavailable
        } ?: return DocumentRead.Missing
        return decode(encoded)
    }

    // Returns true when committed, false when commitEditor reported failure, and null when the
    // store is marked unavailable, the snapshot failed, or editing or committing threw; in both
    // write-failure cases the snapshot is written back first.
    private fun commitLocked(
        keys: Array<String>,
        edit: SharedPreferences.Editor.() -> Unit
    ): Boolean? {
        if (prefs in unavailablePreferences) return null
        val originalValues = try {
            // The snapshot is taken before editing so a failed commit can restore the exact prior
            // values, including a key that was absent (null).
            keys.associateWith(::readOriginalValueLocked)
        } catch (_: Exception) {
            return null
        }
        return try {
            prefs.edit().apply(edit).let { editor ->
                if (commitEditor(editor)) {
                    true
                } else {
                    restoreOriginalValuesLocked(originalValues)
                    false
                }
            }
        } catch (_: Exception) {
            restoreOriginalValuesLocked(originalValues)
            null
        }
    }

    // Returns null for an absent key, which restore turns into remove; for a present key it tries
    // the expected type first (boolean for the flag, string otherwise), then the other preference
    // types.
    private fun readOriginalValueLocked(key: String): Any? {
        if (!prefs.contains(key)) return null
        val firstReads = if (key == ENABLED_KEY) {
            listOf(
                { prefs.getBoolean(key, false) as Any? },
                { prefs.getString(key, null) }
            )
        } else {
            listOf(
                { prefs.getString(key, null) as Any? },
                { prefs.getBoolean(key, false) }
            )
        }
        val reads = firstReads + listOf(
            { prefs.getInt(key, 0) },
            { prefs.getLong(key, 0L) },
            { prefs.getFloat(key, 0f) },
            { prefs.getStringSet(key, null)?.toSet() }
        )
        // Tries each value type in turn; a read of the wrong type throws ClassCastException.
        for (read in reads) {
            try {
                return read()
            } catch (_: ClassCastException) {
            }
        }
        // A value matching none of the reads throws here, and commitLocked catches it before any
        // edit is made, reporting Unavailable.
        throw IllegalStateException("Unsupported preference value type")
    }

    private fun restoreOriginalValuesLocked(values: Map<String, Any?>) {
        // Writes the snapshot back with a plain commit, not commitEditor; keys that were absent
        // before the edit are removed again.
        try {
            prefs.edit().apply {
                values.forEach { (key, value) ->
                    when (value) {
                        null -> remove(key)
                        is String -> putString(key, value)
                        is Boolean -> putBoolean(key, value)
                        is Int -> putInt(key, value)
                        is Long -> putLong(key, value)
                        is Float -> putFloat(key, value)
                        is Set<*> -> @Suppress("UNCHECKED_CAST") putStringSet(key, value as Set<String>)
                    }
                }
            }.commit()
        } catch (_: Exception) {
            // The previous values could not be restored, so these preferences
            // are treated as unavailable from now on.
            unavailablePreferences[prefs] = Unit
        }
    }

    // Separates a readable flag from a store that could not be read, so callers report Unavailable
    // instead of treating a failure as off.
    private sealed interface EnabledRead {
        data class Value(val enabled: Boolean) : EnabledRead
        data object Unavailable : EnabledRead
    }

    // Missing means the key is absent, Invalid carries the first rule the stored text broke, and
    // Unavailable means the store itself could not be read.
    private sealed interface DocumentRead {
        data class Value(val document: InternalHelpReplyOverrideDocument) : DocumentRead
        data object Missing : DocumentRead
        data class Invalid(val reason: InternalHelpReplyOverrideInvalidReason) : DocumentRead
        data object Unavailable : DocumentRead
    }

    companion object {
        const val MAX_DOCUMENT_BYTES: Int = 256 * 1024
        const val MAX_REPLY_COUNT: Int = 100
        const val MAX_REPLY_LENGTH: Int = 4_000

        private const val MAX_REVISION_ID_LENGTH: Int = 128
        /**
         * Lives in the companion, so all store instances in the process share one lock even when
         * they wrap different preferences objects.
         */
        private val processLock = Any()
        /**
         * Weakly keyed by the preferences object, so a mark lasts while that object is reachable
         * and applies to every store wrapping it; it is read and written only under processLock.
         */
        private val unavailablePreferences = WeakHashMap<SharedPreferences, Unit>()

        /**
         * Public and lock-free so input can be checked before saving; checks go count, then each
         * trimmed reply, then total size, and the first failure is returned. Example: [" hi ", ""]
         * trims to "hi", then fails at index 1 with EmptyReply.
         */
        fun validateReplies(replies: List<String>): InternalHelpReplyOverrideValidationResult {
            if (replies.isEmpty()) {
                return InternalHelpReplyOverrideValidationResult.Invalid(
                    InternalHelpReplyOverrideInvalidReason.EmptyReplies
                )
            }
            if (replies.size > MAX_REPLY_COUNT) {
                return InternalHelpReplyOverrideValidationResult.Invalid(
                    InternalHelpReplyOverrideInvalidReason.TooManyReplies
                )
            }
            val normalized = replies.mapIndexed { index, original ->
                val reply = original.trim()
                if (reply.isEmpty()) {
                    return InternalHelpReplyOverrideValidationResult.Invalid(
                        InternalHelpReplyOverrideInvalidReason.EmptyReply,
                        replyIndex = index
                    )
                }
                // Length is counted in UTF-16 chars after trimming, so a 4,000-char reply with
                // spaces around it still passes.
                if (reply.length > MAX_REPLY_LENGTH) {
                    return InternalHelpReplyOverrideValidationResult.Invalid(
                        InternalHelpReplyOverrideInvalidReason.ReplyTooLong,
                        replyIndex = index
                    )
                }
                reply
            }
            // Encoded size of the largest document these replies could be stored in.
            val smallestCanonicalDocument = JSONObject()
                .put("schemaVersion", 1)
                .put("revisionID", "x".repeat(MAX_REVISION_ID_LENGTH))
                .put("cursor", normalized.size)
                .put("replies", JSONArray(normalized))
                .put("updatedAtEpochMs", Long.MAX_VALUE)
                .toString()
                .toByteArray(Charsets.UTF_8)
                .size
            // Because decode also calls this method, a stored reply list that breaks this bound
            // reads back as DocumentTooLarge.
            if (smallestCanonicalDocument > MAX_DOCUMENT_BYTES) {
                return InternalHelpReplyOverrideValidationResult.Invalid(
                    InternalHelpReplyOverrideInvalidReason.DocumentTooLarge
                )
            }
            return InternalHelpReplyOverrideValidationResult.Valid(normalized.toList())
        }

        /**
         * Both saveReplies and decode trim before calling this; a blank ID or one over 128 chars
         * fails.
         */
        private fun isValidRevisionID(value: String): Boolean =
            value.isNotBlank() &&
                value.length <= MAX_REVISION_ID_LENGTH

        /**
         * Writes the five fields under the same names decode reads, with replies as a JSON array
         * of strings.
         */
        private fun encode(document: InternalHelpReplyOverrideDocument): String =
            JSONObject()
                .put("schemaVersion", document.schemaVersion)
                .put("revisionID", document.revisionID)
                .put("cursor", document.cursor)
                .put("replies", JSONArray(document.replies))
                .put("updatedAtEpochMs", document.updatedAtEpochMs)
                .toString()

        /**
         * Checks run in a fixed order and the first failure wins: size, JSON syntax, schema
         * version, revision ID, cursor type, timestamp, replies shape, reply rules, then cursor
         * range. Example: {"schemaVersion":2} fails as UnsupportedSchemaVersion before the missing
         * revision ID is reached.
         */
        private fun decode(raw: String): DocumentRead {
            if (raw.toByteArray(Charsets.UTF_8).size > MAX_DOCUMENT_BYTES) {
                return DocumentRead.Invalid(InternalHelpReplyOverrideInvalidReason.DocumentTooLarge)
            }
            val root = try {
                JSONObject(raw)
            } catch (_: Exception) {
                return DocumentRead.Invalid(InternalHelpReplyOverrideInvalidReason.MalformedDocument)
            }
            val schemaVersion = root.strictInt("schemaVersion")
                ?: return DocumentRead.Invalid(InternalHelpReplyOverrideInvalidReason.MalformedDocument)
            if (schemaVersion != 1) {
                return DocumentRead.Invalid(InternalHelpReplyOverrideInvalidReason.UnsupportedSchemaVersion)
            }
            val revisionID = root.strictString("revisionID")?.trim()
                ?.takeIf(::isValidRevisionID)
                ?: return DocumentRead.Invalid(InternalHelpReplyOverrideInvalidReason.InvalidRevisionID)
            val cursor = root.strictInt("cursor")
                ?: return DocumentRead.Invalid(InternalHelpReplyOverrideInvalidReason.InvalidCursor)
            val updatedAt = root.strictLong("updatedAtEpochMs")
                ?.takeIf { it >= 0L }
                ?: return DocumentRead.Invalid(InternalHelpReplyOverrideInvalidReason.InvalidUpdatedAt)
            // A missing or non-array replies field, or any element that is not a string (a number
            // or JSON null), counts as MalformedDocument.
            val array = root.opt("replies") as? JSONArray
                ?: return DocumentRead.Invalid(InternalHelpReplyOverrideInvalidReason.MalformedDocument)
            val replies = ArrayList<String>(array.length())
            for (index in 0 until array.length()) {
                replies.add(
                    array.opt(index) as? String
                        ?: return DocumentRead.Invalid(InternalHelpReplyOverrideInvalidReason.MalformedDocument)
                )
            }
            // Stored replies pass through the same rules as saves, so an empty list or a blank
            // reply in storage reads as Invalid with that save-time reason.
            val validatedReplies = when (val validation = validateReplies(replies)) {
                is InternalHelpReplyOverrideValidationResult.Valid -> validation.normalizedReplies
                is InternalHelpReplyOverrideValidationResult.Invalid -> {
                    return DocumentRead.Invalid(validation.reason)
                }
            }
            // The range includes the size: a cursor equal to the reply count is a fully used
            // document, which claim reports as Exhausted.
            if (cursor !in 0..validatedReplies.size) {
                return DocumentRead.Invalid(InternalHelpReplyOverrideInvalidReason.InvalidCursor)
            }
            return DocumentRead.Value(
                InternalHelpReplyOverrideDocument(
                    schemaVersion = schemaVersion,
                    revisionID = revisionID,
                    cursor = cursor,
                    replies = validatedReplies,
                    updatedAtEpochMs = updatedAt
                )
            )
        }

        /**
         * Accepts only integral JSON numbers that fit in Int; a decimal or quoted number gives
         * null, so "cursor": "2" becomes InvalidCursor.
         */
        private fun JSONObject.strictInt(name: String): Int? = when (val value = opt(name)) {
            is Int -> value
            is Long -> value.takeIf { it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() }?.toInt()
            else -> null
        }

        /**
         * Like strictInt but for Long, so timestamps beyond Int range pass while decimals and
         * strings do not.
         */
        private fun JSONObject.strictLong(name: String): Long? = when (val value = opt(name)) {
            is Int -> value.toLong()
            is Long -> value
            else -> null
        }

        private fun JSONObject.strictString(name: String): String? = opt(name) as? String

        /**
         * Flag and document live under separate keys, which is why commitLocked snapshots and
         * restores per key.
         */
        private const val ENABLED_KEY = "internal_help_reply_override_enabled_v1"
        private const val DOCUMENT_KEY = "internal_help_reply_override_document_v1"
    }
}
