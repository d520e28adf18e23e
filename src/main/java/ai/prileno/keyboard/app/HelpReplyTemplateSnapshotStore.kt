/*
 * Caches help-reply template snapshots in SharedPreferences, one JSON entry per user, backend and
 * layout namespace scope. save checks the scope and snapshot, stamps the fetch time, and
 * overwrites a stored entry only when neither version counter goes backwards. load and save both
 * read stored entries through decode, which turns any malformed entry or one with a different
 * schema version into null. Every read and write runs under a lock held in the companion object,
 * so all store instances in the process wait on the same lock.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.HelpReplyTemplate
import ai.prileno.keyboard.core.HelpReplyTemplateEmptyReason
import ai.prileno.keyboard.core.HelpReplyTemplateSnapshot
import android.content.SharedPreferences
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal class HelpReplyTemplateSnapshotStore(
    private val prefs: SharedPreferences,
    private val nowEpochMs: () -> Long = System::currentTimeMillis,
) {
    fun load(scope: HelpReplyTemplateCacheScope): CachedHelpReplyTemplateSnapshot? {
        // An invalid scope never reaches storage, so it reads as nothing cached.
        if (!scope.isValid) return null
        return synchronized(lock) {
            val raw = prefs.getString(scope.storageKey(), null) ?: return null
            // The decoded scope must equal the requested one; an entry that fails to decode, or
            // whose stored scope differs, is reported as absent.
            decode(raw)?.takeIf { snapshot -> snapshot.scope == scope }
        }
    }

    fun save(
        scope: HelpReplyTemplateCacheScope,
        snapshot: HelpReplyTemplateSnapshot,
        isScopeCurrent: () -> Boolean = { true },
    ): HelpReplyTemplateSnapshotSaveResult = synchronized(lock) {
        // Checks run in a fixed order and the first failure wins: scope, snapshot, namespace,
        // whether the scope is still current, then versions. isScopeCurrent is called inside the
        // lock, just before the stored entry is read.
        if (!scope.isValid) return@synchronized HelpReplyTemplateSnapshotSaveResult.Rejected(HelpReplyTemplateSnapshotRejection.InvalidScope)
        if (!snapshot.isValid()) return@synchronized HelpReplyTemplateSnapshotSaveResult.Rejected(HelpReplyTemplateSnapshotRejection.InvalidSnapshot)
        if (snapshot.layoutNamespace != scope.layoutNamespace) {
            return@synchronized HelpReplyTemplateSnapshotSaveResult.Rejected(HelpReplyTemplateSnapshotRejection.NamespaceMismatch)
        }
        if (!isScopeCurrent()) return@synchronized HelpReplyTemplateSnapshotSaveResult.Rejected(HelpReplyTemplateSnapshotRejection.ScopeChanged)

        // The fetch time comes from the injected clock and is clamped to zero, so decode's
        // non-negative check accepts it later.
        val candidate = CachedHelpReplyTemplateSnapshot(
            scope = scope,
            fetchedAtEpochMs = nowEpochMs().coerceAtLeast(0L),
            items = snapshot.items,
            systemPolicyEpoch = snapshot.systemPolicyEpoch,
            preferenceRevision = snapshot.preferenceRevision,
            emptyReason = snapshot.emptyReason,
        )
        // An unreadable or mismatched stored entry counts as no entry, so the candidate overwrites
        // it without a version check.
        val current = prefs.getString(scope.storageKey(), null)
            ?.let { raw -> decode(raw) }
            ?.takeIf { existing -> existing.scope == scope }
        replacementRejection(current, candidate)?.let { reason ->
            return@synchronized HelpReplyTemplateSnapshotSaveResult.Rejected(reason)
        }
        val saved = prefs.edit()
            .putString(scope.storageKey(), encode(candidate))
            .commit()
        // A failed commit surfaces as an InvalidSnapshot rejection, so Saved is returned only
        // after commit reports that the write reached storage.
        if (!saved) return@synchronized HelpReplyTemplateSnapshotSaveResult.Rejected(HelpReplyTemplateSnapshotRejection.InvalidSnapshot)
        HelpReplyTemplateSnapshotSaveResult.Saved(candidate)
    }

    fun clear(scope: HelpReplyTemplateCacheScope) {
        if (!scope.isValid) return
        // Removes only this scope's hashed key; other scopes stay cached.
        synchronized(lock) { prefs.edit().remove(scope.storageKey()).commit() }
    }

    fun clearAll() {
        synchronized(lock) {
            val editor = prefs.edit()
            // Removes every entry under the current key prefix, across all users and backends;
            // keys without that prefix are left alone.
            prefs.all.keys
                .filter { key -> key.startsWith(KEY_PREFIX) }
                .forEach(editor::remove)
            editor.commit()
        }
    }

    // An incoming snapshot replaces the stored one only if neither version counter moved backwards.
    private fun replacementRejection(
        current: CachedHelpReplyTemplateSnapshot?,
        incoming: CachedHelpReplyTemplateSnapshot,
    ): HelpReplyTemplateSnapshotRejection? {
        if (current == null) return null
        // Example with current at epoch 5, revision 3: incoming (5, 3) or (5, 4) is accepted, (4,
        // 3) is StaleVersion, and (6, 2) is IncomparableVersion because one counter rose while the
        // other fell.
        if (incoming.systemPolicyEpoch >= current.systemPolicyEpoch &&
            incoming.preferenceRevision >= current.preferenceRevision
        ) return null
        return if (
            incoming.systemPolicyEpoch <= current.systemPolicyEpoch &&
            incoming.preferenceRevision <= current.preferenceRevision
        ) {
            HelpReplyTemplateSnapshotRejection.StaleVersion
        } else {
            HelpReplyTemplateSnapshotRejection.IncomparableVersion
        }
    }

    // The preference key is a SHA-256 hex digest of the scope, so user ids are not stored as key names.
    private fun HelpReplyTemplateCacheScope.storageKey(): String {
        // NUL separators keep field boundaries apart, so userId "ab" with backend "c" hashes
        // differently from "a" with "bc".
        val value = "$userId\u0000$backend\u0000$layoutNamespace"
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // suffix after the prefix.
        return KEY_PREFIX + digest.joinToString("") { byte -> "%02x".format(byte) }
    }

    private fun encode(snapshot: CachedHelpReplyTemplateSnapshot): String {
        // The schema version is written so decode can reject entries from another version;
        // emptyReason is omitted entirely when absent or blank.
        val json = JSONObject()
            .put("cacheSchemaVersion", CACHE_SCHEMA_VERSION)
            .put("userId", snapshot.scope.userId)
            .put("backend", snapshot.scope.backend)
            .put("layoutNamespace", snapshot.scope.layoutNamespace)
            .put("fetchedAtEpochMs", snapshot.fetchedAtEpochMs)
            .put("systemPolicyEpoch", snapshot.systemPolicyEpoch)
            .put("preferenceRevision", snapshot.preferenceRevision)
            .putOptionalString("emptyReason", snapshot.emptyReason?.wireValue)
        val items = JSONArray()
        snapshot.items.forEach { item ->
            items.put(
                JSONObject()
                    .put("id", item.id)
                    .put("displayName", item.displayName)
                    .put("emoji", item.emoji)
                    .put("supportsMultipleReplies", item.supportsMultipleReplies)
                    .put("supportedReplyCountModes", JSONArray(item.supportedReplyCountModes)),
            )
        }
        return json.put("items", items).toString()
    }

    /**
     * Any exception from parsing, require or the required* helpers is caught by runCatching, so a
     * corrupt entry yields null instead of a crash.
     */
    private fun decode(raw: String): CachedHelpReplyTemplateSnapshot? = runCatching {
        val json = JSONObject(raw)
        // A missing version reads as 0 and fails, as does any version other than the current one.
        require(json.optInt("cacheSchemaVersion", 0) == CACHE_SCHEMA_VERSION)
        val scope = HelpReplyTemplateCacheScope(
            userId = json.requiredString("userId"),
            backend = json.requiredString("backend"),
            layoutNamespace = json.requiredString("layoutNamespace"),
        )
        // A missing fetch time defaults to -1 and is rejected.
        val fetchedAt = json.optLong("fetchedAtEpochMs", -1L).also { require(it >= 0) }
        val systemPolicyEpoch = json.requiredNonNegativeLong("systemPolicyEpoch")
        val preferenceRevision = json.requiredNonNegativeLong("preferenceRevision")
        val emptyReasonValue = json.optString("emptyReason").trim().takeIf(String::isNotEmpty)
        val emptyReason = emptyReasonValue?.let { value ->
            HelpReplyTemplateEmptyReason.fromWireValue(value)
        }
        // An emptyReason that is present but unknown to fromWireValue rejects the whole entry
        // instead of being dropped.
        require(emptyReasonValue == null || emptyReason != null)
        val itemsJson = json.getJSONArray("items")
        val items = buildList {
            for (index in 0 until itemsJson.length()) {
                val itemJson = itemsJson.getJSONObject(index)
                val modesJson = itemJson.getJSONArray("supportedReplyCountModes")
                val modes = buildList {
                    for (modeIndex in 0 until modesJson.length()) {
                        // Modes are trimmed and blank ones dropped; an item left with no modes
                        // rejects the entry.
                        modesJson.getString(modeIndex).trim().takeIf(String::isNotEmpty)?.let { mode -> add(mode) }
                    }
                }
                require(modes.isNotEmpty())
                add(
                    HelpReplyTemplate(
                        id = itemJson.requiredString("id"),
                        displayName = itemJson.requiredString("displayName"),
                        emoji = itemJson.requiredString("emoji"),
                        supportsMultipleReplies = itemJson.getBoolean("supportsMultipleReplies"),
                        supportedReplyCountModes = modes,
                    ),
                )
            }
        }
        require(items.all(HelpReplyTemplate::isValid))
        require(items.map(HelpReplyTemplate::id).distinct().size == items.size)
        // Together these require exactly one of two shapes: a non-empty item list with no
        // emptyReason, or no items with an emptyReason.
        require(items.isNotEmpty() || emptyReason != null)
        require(items.isEmpty() || emptyReason == null)
        CachedHelpReplyTemplateSnapshot(
            scope = scope,
            fetchedAtEpochMs = fetchedAt,
            items = items,
            systemPolicyEpoch = systemPolicyEpoch,
            preferenceRevision = preferenceRevision,
            emptyReason = emptyReason,
        )
    }.getOrNull()

    private companion object {
        const val CACHE_SCHEMA_VERSION = 3
        // Every stored key starts with this prefix, which clearAll uses to find them.
        private const val KEY_PREFIX = "help_reply_template_snapshot_v3."
        val lock = Any()
    }
}
