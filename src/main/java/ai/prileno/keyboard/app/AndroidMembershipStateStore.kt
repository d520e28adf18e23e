package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.BackendEnvironment
import android.content.SharedPreferences
import java.util.UUID

/**
 * Every public method runs under AndroidMembershipPersistence.lock. A stored snapshot is treated
 * as current only while its revision equals the stored revision and its authority scope matches.
 */
class AndroidMembershipStateStore(
    private val prefs: SharedPreferences,
    private val displaySnapshotIDFactory: () -> String = { UUID.randomUUID().toString() },
    private val commitEditor: (SharedPreferences.Editor) -> Boolean = { it.commit() },
) : AndroidMembershipPublicationStore {
    fun readForAuthority(authorityScope: AndroidMembershipAuthorityScope): AndroidMembershipSnapshot? = synchronized(AndroidMembershipPersistence.lock) {
        if (AndroidMembershipPersistence.hasFailureLocked(prefs, AndroidMembershipPersistence.FailureDomain.Membership)) return null
        val revision = AndroidMembershipPersistence.currentRevisionLocked(prefs) ?: return null
        val snapshot = readSnapshotLocked()
        // A missing snapshot fails this check too, because a null scope never equals the requested
        // one.
        if (snapshot?.authorityScope != authorityScope || snapshot.publicationRevision != revision) return null
        return snapshot
    }

    override fun reservePublication(
        authorityScope: AndroidMembershipAuthorityScope,
        currentAuthorityProvider: AndroidMembershipCurrentAuthorityProvider,
    ): AndroidMembershipPublicationReservation? = synchronized(AndroidMembershipPersistence.lock) {
        if (!isValid(authorityScope)) return null
        if (currentAuthorityProvider.currentAuthorityLocked() != authorityScope) return null
        // Bumping the revision before any snapshot exists makes every snapshot carrying an older
        // revision fail the check in publishIfCurrent with Superseded.
        val revision = AndroidMembershipPersistence.nextRevisionLocked(prefs) ?: return null
        val displaySnapshotID = try {
            displaySnapshotIDFactory()
        } catch (_: Throwable) {
            return null
        }
        // A factory that throws or returns a non-canonical ID yields no reservation, and nothing
        // is committed.
        if (!isCanonicalUUID(displaySnapshotID)) return null
        val editor = prefs.edit().putLong("membership_publication_revision", revision)
        // While a membership failure is flagged, the stale snapshot is removed in the same commit
        // as the new revision. A successful commit then clears the flag.
        if (AndroidMembershipPersistence.hasFailureLocked(prefs, AndroidMembershipPersistence.FailureDomain.Membership)) {
            AndroidMembershipPersistence.stageMembershipRemovalLocked(editor)
        }
        return if (commitMembershipMutationLocked(editor)) {
            AndroidMembershipPublicationReservation(authorityScope, displaySnapshotID, revision)
        } else null
    }

    override fun publishIfCurrent(
        snapshot: AndroidMembershipSnapshot,
        currentAuthorityProvider: AndroidMembershipCurrentAuthorityProvider,
    ): AndroidMembershipPublicationResult = synchronized(AndroidMembershipPersistence.lock) {
        if (AndroidMembershipPersistence.hasFailureLocked(prefs, AndroidMembershipPersistence.FailureDomain.Membership)) {
            return AndroidMembershipPublicationResult.StorageFailed
        }
        if (currentAuthorityProvider.currentAuthorityLocked() != snapshot.authorityScope) {
            return AndroidMembershipPublicationResult.AuthorityChanged
        }
        val currentRevision = AndroidMembershipPersistence.currentRevisionLocked(prefs) ?: return AndroidMembershipPublicationResult.StorageFailed
        if (currentRevision != snapshot.publicationRevision) return AndroidMembershipPublicationResult.Superseded
        val encoded = try {
            SnapshotJson.encode(snapshot)
        } catch (_: Throwable) {
            return AndroidMembershipPublicationResult.StorageFailed
        }
        val editor = prefs.edit().putString("membership_snapshot_v2", encoded)
        // Legacy mirrors are written in the same commit as the snapshot, so they change only when
        // the snapshot does.
        AndroidMembershipPersistence.stageLegacyMirrorsLocked(editor, snapshot.credits)
        return if (commitMembershipMutationLocked(editor)) AndroidMembershipPublicationResult.Published else AndroidMembershipPublicationResult.StorageFailed
    }

    fun isCurrentPublication(
        snapshot: AndroidMembershipSnapshot,
        currentAuthorityProvider: AndroidMembershipCurrentAuthorityProvider,
    ): Boolean = synchronized(AndroidMembershipPersistence.lock) {
        if (AndroidMembershipPersistence.hasFailureLocked(prefs, AndroidMembershipPersistence.FailureDomain.Membership)) return false
        if (currentAuthorityProvider.currentAuthorityLocked() != snapshot.authorityScope) return false
        if (AndroidMembershipPersistence.currentRevisionLocked(prefs) != snapshot.publicationRevision) return false
        val current = readSnapshotLocked()
        // Matching revision and authority is not enough. A different snapshot stored under the
        // same revision fails on displaySnapshotID.
        return current?.authorityScope == snapshot.authorityScope &&
            current.publicationRevision == snapshot.publicationRevision &&
            current.displaySnapshotID == snapshot.displaySnapshotID
    }

    fun invalidateMembership(): Boolean = synchronized(AndroidMembershipPersistence.lock) {
        val editor = prefs.edit()
        AndroidMembershipPersistence.stageMembershipTombstoneLocked(prefs, editor) ?: return false
        return commitMembershipMutationLocked(editor)
    }

    fun selectBackendEnvironment(environment: BackendEnvironment): Boolean {
        return synchronized(AndroidMembershipPersistence.lock) {
            // When the environment is locked, only the default is accepted, and the stored key is
            // removed rather than written.
            if (AppBuildConfig.backendEnvironmentLocked && environment != AppBuildConfig.defaultBackendEnvironment) return false
            // Captured before editing so the compensation can restore the value with whatever type
            // it had.
            val previousValue = prefs.all["backend_environment"]
            val editor = prefs.edit()
            if (AppBuildConfig.backendEnvironmentLocked) {
                editor.remove("backend_environment")
            } else {
                editor.putString("backend_environment", environment.name)
            }
            // Switching environment drops auth and membership in the same commit as the new value.
            // If the tombstone cannot be staged, nothing is committed.
            AndroidMembershipPersistence.stageAuthRemovalLocked(editor)
            AndroidMembershipPersistence.stageMembershipTombstoneLocked(prefs, editor) ?: return false
            val committed = runCatching { commitEditor(editor) }.getOrDefault(false)
            if (committed) {
                AndroidMembershipPersistence.clearFailuresLocked(
                    prefs,
                    AndroidMembershipPersistence.FailureDomain.Environment,
                    AndroidMembershipPersistence.FailureDomain.Auth,
                    AndroidMembershipPersistence.FailureDomain.Membership,
                )
                true
            } else {
                compensateEnvironmentFailureLocked(previousValue)
                false
            }
        }
    }

    private fun commitMembershipMutationLocked(editor: SharedPreferences.Editor): Boolean {
        // A commit that throws counts as a failed commit.
        val committed = runCatching { commitEditor(editor) }.getOrDefault(false)
        if (committed) {
            AndroidMembershipPersistence.clearFailuresLocked(prefs, AndroidMembershipPersistence.FailureDomain.Membership)
        } else {
            AndroidMembershipPersistence.compensateMembershipFailureLocked(prefs)
        }
        return committed
    }

    // Restores the previous environment value and drops auth and membership state after a failed switch.
    private fun compensateEnvironmentFailureLocked(previousValue: Any?) {
        val compensate = prefs.edit()
        when (previousValue) {
            null -> compensate.remove("backend_environment")
            is String -> compensate.putString("backend_environment", previousValue)
            is Boolean -> compensate.putBoolean("backend_environment", previousValue)
            is Float -> compensate.putFloat("backend_environment", previousValue)
            is Int -> compensate.putInt("backend_environment", previousValue)
            is Long -> compensate.putLong("backend_environment", previousValue)
            is Set<*> -> {
                // A set holding any non-String member cannot be written back as a string set, so
                // the key is removed instead.
                val strings = previousValue.mapNotNull { it as? String }.toSet()
                if (strings.size == previousValue.size) compensate.putStringSet("backend_environment", strings)
                else compensate.remove("backend_environment")
            }
            else -> compensate.remove("backend_environment")
        }
        AndroidMembershipPersistence.stageAuthRemovalLocked(compensate)
        // Compensation rewrites the revision together with dropping membership, so publications
        // are checked against the revision written here.
        compensate.putLong("membership_publication_revision", AndroidMembershipPersistence.compensationRevisionLocked(prefs))
        AndroidMembershipPersistence.stageMembershipRemovalLocked(compensate)
        if (runCatching { compensate.commit() }.getOrDefault(false)) {
            AndroidMembershipPersistence.clearFailuresLocked(
                prefs,
                AndroidMembershipPersistence.FailureDomain.Environment,
                AndroidMembershipPersistence.FailureDomain.Auth,
                AndroidMembershipPersistence.FailureDomain.Membership,
            )
        } else {
            // If the compensating commit also fails, all three domains stay flagged, and
            // membership reads return null until a later successful commit clears them.
            AndroidMembershipPersistence.markFailuresLocked(
                prefs,
                AndroidMembershipPersistence.FailureDomain.Environment,
                AndroidMembershipPersistence.FailureDomain.Auth,
                AndroidMembershipPersistence.FailureDomain.Membership,
            )
        }
    }

    private fun readSnapshotLocked(): AndroidMembershipSnapshot? {
        val payload = try {
            prefs.getString("membership_snapshot_v2", null)
        } catch (_: ClassCastException) {
            null
        } ?: return null
        return runCatching { SnapshotJson.decode(payload) }.getOrNull()
    }
}
