/*
 * Persists at most one pending payment reconciliation marker as JSON under a single
 * SharedPreferences key, bound to an authority scope made of backend environment, account ID and
 * auth session scope ID. Each public method runs under AndroidMembershipPersistence.lock;
 * hasPendingForAuthority does so through presenceForAuthority. Each one rejects a scope that is
 * invalid or differs from the provider's current authority, consults the in-process
 * AndroidMembershipPaymentReconciliationGate, and only then reads storage. arm writes a fresh
 * marker before a payment, claim stamps lastAttemptAtEpochMillis to reserve one reconciliation
 * attempt, and complete deletes the marker. presenceForAuthority, readinessForAuthority and
 * matchesCommerceExpectation report state, and the first two also delete expired or foreign
 * markers.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.BackendEnvironment
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The clock, ID factory and commit step are injectable. The default commit is Editor.commit, which
 * writes synchronously and returns whether the write succeeded, so each write outcome is known
 * while the lock is still held.
 */
internal class AndroidMembershipPaymentReconciliationStore(
    private val prefs: SharedPreferences,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
    private val markerIDFactory: () -> String = { UUID.randomUUID().toString() },
    private val commitEditor: (SharedPreferences.Editor) -> Boolean = { editor -> editor.commit() },
) {
    // Returns Armed only after a new marker is committed. It returns AlreadyPending when a payment
    // is active in the gate or a current marker exists for the same scope. It returns
    // StorageFailed for a bad scope or clock, a current marker owned by another scope, unreadable
    // stored data, or a failed ID or write.
    fun arm(
        authorityScope: AndroidMembershipAuthorityScope,
        currentAuthorityProvider: AndroidMembershipCurrentAuthorityProvider,
    ): AndroidMembershipPaymentReconciliationArm = synchronized(AndroidMembershipPersistence.lock) {
        if (!authorityScope.isValidPaymentReconciliationScope()) {
            return@synchronized AndroidMembershipPaymentReconciliationArm.StorageFailed
        }
        if (currentAuthorityProvider.currentAuthorityLocked() != authorityScope) {
            return@synchronized AndroidMembershipPaymentReconciliationArm.StorageFailed
        }
        if (AndroidMembershipPaymentReconciliationGate.hasActivePayment()) {
            return@synchronized AndroidMembershipPaymentReconciliationArm.AlreadyPending
        }
        // validNow yields null for a clock that throws or reads zero or less; here that becomes
        // StorageFailed.
        val now = validNow() ?: return@synchronized AndroidMembershipPaymentReconciliationArm.StorageFailed
        val current = readLocked()
        // Holds the ID of an expired marker that is about to be overwritten, so the new marker
        // cannot reuse it.
        var unavailableMarkerID: String? = null
        when (current) {
            is StoredMarker.Valid -> {
                // Example: created at 1,000,000 and now 2,000,000 gives an age of 1,000,000 ms,
                // which is within the hour, so the marker is still current and is not replaced.
                if (current.value.isCurrentAt(now)) {
                    return@synchronized if (current.value.authorityScope == authorityScope) {
                        AndroidMembershipPaymentReconciliationArm.AlreadyPending
                    } else {
                        AndroidMembershipPaymentReconciliationArm.StorageFailed
                    }
                }
                unavailableMarkerID = current.value.markerID
            }
            is StoredMarker.Malformed -> return@synchronized AndroidMembershipPaymentReconciliationArm.StorageFailed
            StoredMarker.None -> Unit
        }
        // Any exception from the factory is turned into StorageFailed instead of escaping the
        // lock.
        val markerID = try {
            markerIDFactory()
        } catch (_: Throwable) {
            return@synchronized AndroidMembershipPaymentReconciliationArm.StorageFailed
        }
        if (!markerID.isCanonicalUUID() || markerID == unavailableMarkerID) {
            return@synchronized AndroidMembershipPaymentReconciliationArm.StorageFailed
        }
        // lastAttemptAtEpochMillis starts as null so the first claim is not held back by the
        // 30-second retry wait. With createdAt equal to now, waitsForPersistentRetryAt returns
        // false.
        val marker = AndroidMembershipPaymentReconciliationMarker(
            markerID = markerID,
            authorityScope = authorityScope,
            createdAtEpochMillis = now,
            lastAttemptAtEpochMillis = null,
        )
        if (writeLocked(marker)) {
            AndroidMembershipPaymentReconciliationArm.Armed(marker)
        } else {
            AndroidMembershipPaymentReconciliationArm.StorageFailed
        }
    }

    // Returns Claimed only after lastAttemptAtEpochMillis = now has been committed. It returns
    // Waiting while this process or the 30-second retry wait holds the marker. It returns None
    // when there is nothing to claim or a precondition fails. An active payment in the gate yields
    // Waiting with the gate's marker, not the stored one.
    fun claim(
        authorityScope: AndroidMembershipAuthorityScope,
        currentAuthorityProvider: AndroidMembershipCurrentAuthorityProvider,
    ): AndroidMembershipPaymentReconciliationClaim = synchronized(AndroidMembershipPersistence.lock) {
        if (!authorityScope.isValidPaymentReconciliationScope()) {
            return@synchronized AndroidMembershipPaymentReconciliationClaim.None
        }
        if (currentAuthorityProvider.currentAuthorityLocked() != authorityScope) {
            return@synchronized AndroidMembershipPaymentReconciliationClaim.None
        }
        AndroidMembershipPaymentReconciliationGate.activePayment()?.let { marker ->
            return@synchronized AndroidMembershipPaymentReconciliationClaim.Waiting(marker)
        }
        val now = validNow() ?: return@synchronized AndroidMembershipPaymentReconciliationClaim.None
        val marker = when (val current = readLocked()) {
            StoredMarker.None -> return@synchronized AndroidMembershipPaymentReconciliationClaim.None
            // Unreadable data is replaced by a fresh marker that is returned already claimed.
            StoredMarker.Malformed -> return@synchronized normalizeMalformedLocked(authorityScope, now)
            is StoredMarker.Valid -> current.value
        }
        // A marker that belongs to another scope or has expired is deleted. The result is None
        // whether or not the delete commits.
        if (marker.authorityScope != authorityScope || !marker.isCurrentAt(now)) {
            removeLocked()
            return@synchronized AndroidMembershipPaymentReconciliationClaim.None
        }
        // A last attempt lying too far in the future invalidates the marker.
        val lastAttemptAtEpochMillis = marker.lastAttemptAtEpochMillis
        // Example: now 1,000,000 and a last attempt at 1,400,000 gives a lead of 400,000, above
        // 300,000, so the marker is deleted. A last attempt at 1,200,000 stays, but
        // waitsForPersistentRetryAt then reports Waiting because the attempt is still in the
        // future.
        if (lastAttemptAtEpochMillis != null &&
            lastAttemptAtEpochMillis > now &&
            lastAttemptAtEpochMillis - now > MAX_FUTURE_SKEW_MS
        ) {
            removeLocked()
            return@synchronized AndroidMembershipPaymentReconciliationClaim.None
        }
        // Only a marker the gate reports as Unseen can be claimed. The other three states mean
        // this process is paying, reconciling or has already tried for it.
        when (AndroidMembershipPaymentReconciliationGate.state(marker)) {
            AndroidMembershipPaymentReconciliationProcessState.PaymentInFlight,
            AndroidMembershipPaymentReconciliationProcessState.ReconciliationInFlight,
            AndroidMembershipPaymentReconciliationProcessState.Attempted,
            -> AndroidMembershipPaymentReconciliationClaim.Waiting(marker)
            AndroidMembershipPaymentReconciliationProcessState.Unseen -> {
                // Example: last attempt 1,000,000 and now 1,020,000 gives 20,000 < 30,000, so the
                // result is Waiting. At 1,030,000 the claim goes ahead.
                if (marker.waitsForPersistentRetryAt(now)) {
                    AndroidMembershipPaymentReconciliationClaim.Waiting(marker)
                } else {
                    // The stamp is committed before Claimed is returned, so a later claim sees the
                    // new attempt time and waits. If the write fails the result is Waiting and no
                    // attempt is handed out.
                    val claimed = marker.copy(lastAttemptAtEpochMillis = now)
                    if (writeLocked(claimed)) {
                        AndroidMembershipPaymentReconciliationClaim.Claimed(claimed)
                    } else {
                        AndroidMembershipPaymentReconciliationClaim.Waiting(marker)
                    }
                }
            }
        }
    }

    // Indeterminate also counts as pending, so an unknown state is treated like a stored marker.
    fun hasPendingForAuthority(
        authorityScope: AndroidMembershipAuthorityScope,
        currentAuthorityProvider: AndroidMembershipCurrentAuthorityProvider,
    ): Boolean {
        return presenceForAuthority(authorityScope, currentAuthorityProvider) !=
            AndroidMembershipPaymentReconciliationPresence.Absent
    }

    // Unlike the other methods, this one catches exceptions from the authority provider and
    // reports Indeterminate. Unreadable data is left in place as Indeterminate. An expired or
    // foreign marker reports Absent only when its delete commits. The future-skew check on the
    // last attempt is not applied here.
    fun presenceForAuthority(
        authorityScope: AndroidMembershipAuthorityScope,
        currentAuthorityProvider: AndroidMembershipCurrentAuthorityProvider,
    ): AndroidMembershipPaymentReconciliationPresence = synchronized(AndroidMembershipPersistence.lock) {
        if (!authorityScope.isValidPaymentReconciliationScope()) {
            return@synchronized AndroidMembershipPaymentReconciliationPresence.Indeterminate
        }
        val currentScope = try {
            currentAuthorityProvider.currentAuthorityLocked()
        } catch (_: Throwable) {
            null
        }
        if (currentScope != authorityScope) {
            return@synchronized AndroidMembershipPaymentReconciliationPresence.Indeterminate
        }
        if (AndroidMembershipPaymentReconciliationGate.hasActivePayment()) {
            return@synchronized AndroidMembershipPaymentReconciliationPresence.Present
        }
        val marker = when (val current = readLocked()) {
            StoredMarker.None -> return@synchronized AndroidMembershipPaymentReconciliationPresence.Absent
            StoredMarker.Malformed -> return@synchronized AndroidMembershipPaymentReconciliationPresence.Indeterminate
            is StoredMarker.Valid -> current.value
        }
        val now = validNow() ?: return@synchronized AndroidMembershipPaymentReconciliationPresence.Indeterminate
        if (marker.authorityScope == authorityScope && marker.isCurrentAt(now)) {
            AndroidMembershipPaymentReconciliationPresence.Present
        } else if (removeLocked()) {
            AndroidMembershipPaymentReconciliationPresence.Absent
        } else {
            AndroidMembershipPaymentReconciliationPresence.Indeterminate
        }
    }

    // Read-only check that never deletes. NoMarkerBeforePayment holds only when no payment is
    // active and nothing is stored. ExactOwnedMarker holds when the stored marker is current, its
    // last attempt is not too far ahead, and its ID, scope and creation time equal the expected
    // ones. Any exception yields false.
    internal fun matchesCommerceExpectation(
        authorityScope: AndroidMembershipAuthorityScope,
        currentAuthorityProvider: AndroidMembershipCurrentAuthorityProvider,
        expectation: AndroidMembershipPaymentReconciliationCommerceExpectation,
    ): Boolean = try {
        synchronized(AndroidMembershipPersistence.lock) {
        if (!authorityScope.isValidPaymentReconciliationScope()) {
            return@synchronized false
        }
        val expectedMarker = when (expectation) {
            AndroidMembershipPaymentReconciliationCommerceExpectation.NoMarkerBeforePayment -> null
            is AndroidMembershipPaymentReconciliationCommerceExpectation.ExactOwnedMarker ->
                expectation.marker
        }
        // The expected marker is sanity-checked first, so a malformed expectation fails without
        // reading storage.
        if (expectedMarker != null &&
            (
                expectedMarker.authorityScope != authorityScope ||
                    !expectedMarker.markerID.isCanonicalUUID() ||
                expectedMarker.createdAtEpochMillis <= 0L
                )
        ) {
            return@synchronized false
        }
        if (currentAuthorityProvider.currentAuthorityLocked() != authorityScope) {
            return@synchronized false
        }
        // An active payment fails only NoMarkerBeforePayment; ExactOwnedMarker still goes on to
        // compare against storage.
        if ((
                expectation ==
                    AndroidMembershipPaymentReconciliationCommerceExpectation.NoMarkerBeforePayment
                ) &&
            AndroidMembershipPaymentReconciliationGate.hasActivePayment()
        ) {
            return@synchronized false
        }
        val now = validNow() ?: return@synchronized false
        val marker = when (val current = readLocked()) {
            StoredMarker.None -> return@synchronized (
                expectation ==
                    AndroidMembershipPaymentReconciliationCommerceExpectation.NoMarkerBeforePayment
                )
            StoredMarker.Malformed -> return@synchronized false
            is StoredMarker.Valid -> current.value
        }
        if (marker.authorityScope != authorityScope ||
            !marker.isCurrentAt(now)
        ) {
            return@synchronized false
        }
        val lastAttemptAtEpochMillis = marker.lastAttemptAtEpochMillis
        if (lastAttemptAtEpochMillis != null &&
            lastAttemptAtEpochMillis > now &&
            lastAttemptAtEpochMillis - now > MAX_FUTURE_SKEW_MS
        ) {
            return@synchronized false
        }
        // lastAttemptAtEpochMillis is left out of the comparison, so a marker that has since been
        // claimed still matches. A stored marker never satisfies NoMarkerBeforePayment because
        // expectedMarker is null for it.
        expectedMarker != null &&
            marker.markerID == expectedMarker.markerID &&
            marker.authorityScope == expectedMarker.authorityScope &&
            marker.createdAtEpochMillis == expectedMarker.createdAtEpochMillis
        }
    } catch (_: Throwable) {
        false
    }

    // Predicts what claim would do without stamping anything. Unreadable data maps to
    // RecoveryReady because claim would normalize it into a fresh claimed marker. An invalid clock
    // maps to AlreadyAttempted. Expired, foreign or future-skewed markers are deleted and report
    // None.
    fun readinessForAuthority(
        authorityScope: AndroidMembershipAuthorityScope,
        currentAuthorityProvider: AndroidMembershipCurrentAuthorityProvider,
    ): AndroidMembershipPaymentReconciliationReadiness = synchronized(AndroidMembershipPersistence.lock) {
        if (!authorityScope.isValidPaymentReconciliationScope()) {
            return@synchronized AndroidMembershipPaymentReconciliationReadiness.None
        }
        if (currentAuthorityProvider.currentAuthorityLocked() != authorityScope) {
            return@synchronized AndroidMembershipPaymentReconciliationReadiness.None
        }
        if (AndroidMembershipPaymentReconciliationGate.hasActivePayment()) {
            return@synchronized AndroidMembershipPaymentReconciliationReadiness.PaymentInFlight
        }
        val current = readLocked()
        if (current is StoredMarker.None) {
            return@synchronized AndroidMembershipPaymentReconciliationReadiness.None
        }
        if (current is StoredMarker.Malformed) {
            return@synchronized AndroidMembershipPaymentReconciliationReadiness.RecoveryReady
        }
        val now = validNow() ?: return@synchronized AndroidMembershipPaymentReconciliationReadiness.AlreadyAttempted
        val marker = when (current) {
            // Both branches are unreachable after the returns above; they are listed because this
            // when over the sealed type must be exhaustive.
            StoredMarker.None, StoredMarker.Malformed -> error("handled above")
            is StoredMarker.Valid -> current.value
        }
        if (marker.authorityScope != authorityScope || !marker.isCurrentAt(now)) {
            removeLocked()
            return@synchronized AndroidMembershipPaymentReconciliationReadiness.None
        }
        val lastAttemptAtEpochMillis = marker.lastAttemptAtEpochMillis
        if (lastAttemptAtEpochMillis != null &&
            lastAttemptAtEpochMillis > now &&
            lastAttemptAtEpochMillis - now > MAX_FUTURE_SKEW_MS
        ) {
            removeLocked()
            return@synchronized AndroidMembershipPaymentReconciliationReadiness.None
        }
        when (AndroidMembershipPaymentReconciliationGate.state(marker)) {
            AndroidMembershipPaymentReconciliationProcessState.PaymentInFlight ->
                AndroidMembershipPaymentReconciliationReadiness.PaymentInFlight
            AndroidMembershipPaymentReconciliationProcessState.ReconciliationInFlight ->
                AndroidMembershipPaymentReconciliationReadiness.ReconciliationInFlight
            AndroidMembershipPaymentReconciliationProcessState.Attempted ->
                AndroidMembershipPaymentReconciliationReadiness.AlreadyAttempted
            // Matches claim: CoolingDown where claim would return Waiting, RecoveryReady where it
            // would stamp and return Claimed.
            AndroidMembershipPaymentReconciliationProcessState.Unseen -> {
                if (marker.waitsForPersistentRetryAt(now)) {
                    AndroidMembershipPaymentReconciliationReadiness.CoolingDown
                } else {
                    AndroidMembershipPaymentReconciliationReadiness.RecoveryReady
                }
            }
        }
    }

    // Deletes the stored marker only when its ID and scope equal the given marker's. The creation
    // time and expiry are not compared. It returns false while a payment is active, when storage
    // is empty or unreadable, on a mismatch, or when the delete fails to commit.
    fun complete(
        marker: AndroidMembershipPaymentReconciliationMarker,
        currentAuthorityProvider: AndroidMembershipCurrentAuthorityProvider,
    ): Boolean = synchronized(AndroidMembershipPersistence.lock) {
        if (!marker.authorityScope.isValidPaymentReconciliationScope() ||
            !marker.markerID.isCanonicalUUID()
        ) {
            return@synchronized false
        }
        if (currentAuthorityProvider.currentAuthorityLocked() != marker.authorityScope) {
            return@synchronized false
        }
        if (AndroidMembershipPaymentReconciliationGate.hasActivePayment()) {
            return@synchronized false
        }
        val stored = readLocked()
        if (stored is StoredMarker.None || stored is StoredMarker.Malformed) {
            return@synchronized false
        }
        // After the check above only Valid can remain.
        val storedMarker = (stored as StoredMarker.Valid).value
        if (storedMarker.markerID == marker.markerID && storedMarker.authorityScope == marker.authorityScope) {
            removeLocked()
        } else {
            false
        }
    }

    // Replaces unreadable data with a marker created and attempted at now, so the returned Claimed
    // counts as its first attempt and claims within the next 30 s wait. If the ID or the write
    // fails, the old data stays and None is returned.
    private fun normalizeMalformedLocked(
        authorityScope: AndroidMembershipAuthorityScope,
        now: Long,
    ): AndroidMembershipPaymentReconciliationClaim {
        val markerID = try {
            markerIDFactory()
        } catch (_: Throwable) {
            null
        }
        if (markerID == null || !markerID.isCanonicalUUID()) {
            return AndroidMembershipPaymentReconciliationClaim.None
        }
        val marker = AndroidMembershipPaymentReconciliationMarker(
            markerID = markerID,
            authorityScope = authorityScope,
            createdAtEpochMillis = now,
            lastAttemptAtEpochMillis = now,
        )
        return if (writeLocked(marker)) {
            AndroidMembershipPaymentReconciliationClaim.Claimed(marker)
        } else {
            AndroidMembershipPaymentReconciliationClaim.None
        }
    }

    private fun validNow(): Long? = try {
        val value = nowEpochMillis()
        value.takeIf { it > 0L }
    } catch (_: Throwable) {
        null
    }

    // A non-string value under the key raises ClassCastException and reads as Malformed, as does
    // any parse or decode failure. Field checks such as UUID format are left to the callers.
    private fun readLocked(): StoredMarker {
        val raw = try {
            prefs.getString("membership_payment_reconciliation_v1", null)
        } catch (_: ClassCastException) {
            return StoredMarker.Malformed
        }
        return if (raw == null) {
            StoredMarker.None
        } else {
            try {
                StoredMarker.Valid(PendingMarkerJson.decode(raw))
            } catch (_: Throwable) {
                StoredMarker.Malformed
            }
        }
    }

    // Overwrites the single key, so any earlier marker is replaced rather than kept alongside.
    private fun writeLocked(marker: AndroidMembershipPaymentReconciliationMarker): Boolean {
        return commitLocked(
            prefs.edit()
                .putString("membership_payment_reconciliation_v1", PendingMarkerJson.encode(marker)),
        )
    }

    private fun removeLocked(): Boolean = commitLocked(prefs.edit().remove("membership_payment_reconciliation_v1"))

    // A throwing commit counts as a failed write, so callers see false rather than an exception.
    private fun commitLocked(editor: SharedPreferences.Editor): Boolean = try {
        commitEditor(editor)
    } catch (_: Throwable) {
        false
    }

    // Keeps empty storage distinct from unreadable storage. Each method handles Malformed in its
    // own way: StorageFailed, normalize, Indeterminate, RecoveryReady or false.
    private sealed interface StoredMarker {
        data object None : StoredMarker
        data class Valid(val value: AndroidMembershipPaymentReconciliationMarker) : StoredMarker
        data object Malformed : StoredMarker
    }

    // 30,000 ms retry wait, 3,600,000 ms expiry, 300,000 ms allowed future skew. The extension
    // functions below repeat these values as literals.
    internal companion object {
        const val RETRY_AFTER_MS: Long = 30_000L
        const val EXPIRES_AFTER_MS: Long = 60L * 60L * 1_000L
        const val MAX_FUTURE_SKEW_MS: Long = 5L * 60L * 1_000L
    }
}

// A marker is current if it is at most 5 minutes in the future and at most 1 hour old.
internal fun AndroidMembershipPaymentReconciliationMarker.isCurrentAt(nowEpochMillis: Long): Boolean {
    // Example: created at 10,000,000 is current at 13,600,000 (age exactly 3,600,000) and expired
    // at 13,600,001. Created at 10,400,000 is rejected at 10,000,000 because it lies 400,000 ms
    // ahead.
    if (createdAtEpochMillis <= 0L) return false
    if (createdAtEpochMillis > nowEpochMillis && createdAtEpochMillis - nowEpochMillis > 5 * 60 * 1000L) {
        return false
    }
    return createdAtEpochMillis > nowEpochMillis || nowEpochMillis - createdAtEpochMillis <= 60 * 60 * 1000L
}

// Retries wait until 30 seconds have passed since the last attempt.
internal fun AndroidMembershipPaymentReconciliationMarker.waitsForPersistentRetryAt(nowEpochMillis: Long): Boolean =
    createdAtEpochMillis > nowEpochMillis ||
        lastAttemptAtEpochMillis?.let { attemptAt ->
            attemptAt > nowEpochMillis || nowEpochMillis - attemptAt < 30 * 1000L
        } == true

/**
 * Passes the issuer object, which is what the ticket constructor checks for; the new ticket starts
 * Reserved.
 */
internal fun issueAndroidMembershipPaymentReconciliationTicket(
    marker: AndroidMembershipPaymentReconciliationMarker,
): AndroidMembershipPaymentReconciliationTicket {
    return AndroidMembershipPaymentReconciliationTicket(
        marker = marker,
        issuer = AndroidMembershipPaymentReconciliationTicketIssuer,
    )
}

/**
 * Requires a non-blank account ID and a canonical UUID session scope. The backend environment is
 * not checked.
 */
internal fun AndroidMembershipAuthorityScope.isValidPaymentReconciliationScope(): Boolean =
    accountID.isNotBlank() && authSessionScopeID.isCanonicalUUID()

/**
 * The stored form of the single pending marker. Every key is written, lastAttemptAtEpochMillis as
 * an explicit null until the first attempt, so a missing key reads as malformed.
 */
private object PendingMarkerJson {
    fun encode(marker: AndroidMembershipPaymentReconciliationMarker): String = buildJsonObject {
        put("markerID", marker.markerID)
        put("authorityScope", buildJsonObject {
            // The environment is stored by its enum name and matched back by name in decode.
            put("backendEnvironment", marker.authorityScope.backendEnvironment.name)
            put("accountID", marker.authorityScope.accountID)
            put("authSessionScopeID", marker.authorityScope.authSessionScopeID)
        })
        put("createdAtEpochMillis", marker.createdAtEpochMillis)
        put("lastAttemptAtEpochMillis", marker.lastAttemptAtEpochMillis)
    }.toString()

    fun decode(raw: String): AndroidMembershipPaymentReconciliationMarker {
        // A root that is not an object, or an environment name with no matching enum entry,
        // throws. readLocked turns that into Malformed.
        val root = Json.parseToJsonElement(raw).jsonObject
        val scope = root.requiredObject("authorityScope")
        val environmentName = scope.requiredString("backendEnvironment")
        return AndroidMembershipPaymentReconciliationMarker(
            markerID = root.requiredString("markerID"),
            authorityScope = AndroidMembershipAuthorityScope(
                backendEnvironment = BackendEnvironment.entries.firstOrNull { it.name == environmentName }
                    ?: throw IllegalArgumentException("invalid backendEnvironment"),
                accountID = scope.requiredString("accountID"),
                authSessionScopeID = scope.requiredString("authSessionScopeID"),
            ),
            createdAtEpochMillis = root.requiredLong("createdAtEpochMillis"),
            lastAttemptAtEpochMillis = root.optionalLong("lastAttemptAtEpochMillis"),
        )
    }
}
