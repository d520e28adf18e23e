/*
 * Stores membership and auth state in SharedPreferences under a publication revision that only
 * moves forward. It also records, per preferences instance, which failure domains last failed to
 * commit. The Locked methods do no locking themselves, and lock is the shared monitor for them.
 * The stage methods only add edits to a caller's editor. failClosed and the compensate methods
 * commit their own editor and then mark or clear the matching failure domains.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.CreditSummary
import android.content.SharedPreferences
import java.util.IdentityHashMap

internal object AndroidMembershipPersistence {
    val lock = Any()
    /**
     * Keyed by instance identity, so two distinct SharedPreferences objects are tracked
     * separately.
     */
    private val failedDomains = IdentityHashMap<SharedPreferences, MutableSet<FailureDomain>>()

    enum class FailureDomain { Auth, Environment, Membership }

    fun hasFailureLocked(prefs: SharedPreferences, domain: FailureDomain): Boolean =
        failedDomains[prefs]?.contains(domain) == true

    fun markFailuresLocked(prefs: SharedPreferences, vararg domains: FailureDomain) {
        failedDomains.getOrPut(prefs) { linkedSetOf() }.addAll(domains)
    }

    fun clearFailuresLocked(prefs: SharedPreferences, vararg domains: FailureDomain) {
        val tracked = failedDomains[prefs] ?: return
        tracked.removeAll(domains.toSet())
        // Empty sets are dropped, so the map holds only instances that still have a failure.
        if (tracked.isEmpty()) failedDomains.remove(prefs)
    }

    /**
     * Returns 0 for a store with no revision and no snapshot. Returns null for an inconsistent
     * store, after first writing the fail-closed state.
     */
    fun currentRevisionLocked(prefs: SharedPreferences): Long? {
        if (!prefs.contains("membership_publication_revision")) {
            if (prefs.contains("membership_snapshot_v2")) {
                failClosedMembershipRevisionLocked(prefs)
                return null
            }
            return 0L
        }
        val revision = try {
            prefs.getLong("membership_publication_revision", 0L)
        } catch (_: ClassCastException) {
            failClosedMembershipRevisionLocked(prefs)
            return null
        }
        // Long.MAX_VALUE is the marker written by failClosedMembershipRevisionLocked, so once a
        // store is marked this way, every later read returns null.
        if (revision < 0L || revision == Long.MAX_VALUE || (revision == 0L && prefs.contains("membership_snapshot_v2"))) {
            failClosedMembershipRevisionLocked(prefs)
            return null
        }
        return revision
    }

    fun nextRevisionLocked(prefs: SharedPreferences): Long? {
        val current = currentRevisionLocked(prefs) ?: return null
        if (current == Long.MAX_VALUE) return null
        return current + 1L
    }

    /**
     * Returns the staged revision, or null with nothing staged when the current revision is
     * unreadable. The payment reconciliation record is kept while a payment is active.
     */
    fun stageMembershipTombstoneLocked(prefs: SharedPreferences, editor: SharedPreferences.Editor): Long? {
        val next = nextRevisionLocked(prefs) ?: return null
        editor.putLong("membership_publication_revision", next)
        stageMembershipRemovalLocked(editor)
        if (!AndroidMembershipPaymentReconciliationGate.hasActivePayment()) {
            editor.remove("membership_payment_reconciliation_v1")
        }
        return next
    }

    fun stageMembershipRemovalLocked(editor: SharedPreferences.Editor) {
        editor.remove("membership_snapshot_v2")
            .remove("credit_units")
            .remove("effective_subscription_status")
            .remove("billing_sync_status")
            .remove("membership_lifecycle")
    }

    /**
     * Marks the revision as fail-closed and wipes the membership keys. A failed or throwing commit
     * marks Membership as failed.
     */
    fun failClosedMembershipRevisionLocked(prefs: SharedPreferences) {
        val editor = prefs.edit()
            .putLong("membership_publication_revision", Long.MAX_VALUE)
            .also(::stageMembershipRemovalLocked)
        val committed = try {
            editor.commit()
        } catch (_: Throwable) {
            false
        }
        if (committed) clearFailuresLocked(prefs, FailureDomain.Membership)
        else markFailuresLocked(prefs, FailureDomain.Membership)
    }

    fun stageAuthRemovalLocked(editor: SharedPreferences.Editor) {
        AUTH_KEYS.forEach(editor::remove)
        editor.remove("auth_session_scope_id")
    }

    /**
     * Unlike fail-closed, this normally advances the revision by one, so later publications can
     * continue.
     */
    fun compensateMembershipFailureLocked(prefs: SharedPreferences) {
        val editor = prefs.edit()
            .putLong("membership_publication_revision", compensationRevisionLocked(prefs))
            .also(::stageMembershipRemovalLocked)
        val committed = try {
            editor.commit()
        } catch (_: Throwable) {
            false
        }
        if (committed) clearFailuresLocked(prefs, FailureDomain.Membership)
        else markFailuresLocked(prefs, FailureDomain.Membership)
    }

    fun compensateAuthFailureLocked(prefs: SharedPreferences) {
        val editor = prefs.edit().also(::stageAuthRemovalLocked)
            .putLong("membership_publication_revision", compensationRevisionLocked(prefs))
            .also(::stageMembershipRemovalLocked)
        val committed = try {
            editor.commit()
        } catch (_: Throwable) {
            false
        }
        if (committed) clearFailuresLocked(prefs, FailureDomain.Auth, FailureDomain.Membership)
        else markFailuresLocked(prefs, FailureDomain.Auth, FailureDomain.Membership)
    }

    /**
     * Computes the revision but writes nothing. For example, 5 becomes 6, and no revision with no
     * snapshot becomes 1. A snapshot without a revision, a wrong type, a negative value or
     * MAX_VALUE all give MAX_VALUE.
     */
    fun compensationRevisionLocked(prefs: SharedPreferences): Long {
        val hasRevision = prefs.contains("membership_publication_revision")
        if (!hasRevision && prefs.contains("membership_snapshot_v2")) return Long.MAX_VALUE
        val current = if (hasRevision) {
            try {
                prefs.getLong("membership_publication_revision", 0L)
            } catch (_: ClassCastException) {
                return Long.MAX_VALUE
            }
        } else {
            0L
        }
        return if (current in 0L until Long.MAX_VALUE) current + 1L else Long.MAX_VALUE
    }

    fun stageLegacyMirrorsLocked(editor: SharedPreferences.Editor, credits: CreditSummary) {
        // The available credit units are stored as a string.
        editor.putString("credit_units", credits.availableUnits.toString())
        editor.putNullableString("effective_subscription_status", credits.effectiveSubscriptionStatus)
        editor.putNullableString("billing_sync_status", credits.billingSyncStatus)
        editor.putNullableString("membership_lifecycle", credits.membershipLifecycle)
    }

    /**
     * These keys are cleared by stageAuthRemovalLocked, together with auth_session_scope_id.
     */
    private val AUTH_KEYS = listOf(
        "access_token", "token_type", "access_expires_at", "refresh_token", "refresh_expires_at",
        "user_id", "user_phone_e164", "user_display_identity", "account_label",
    )
}
