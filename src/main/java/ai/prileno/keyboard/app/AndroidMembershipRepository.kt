/*
 * Refreshes an account's membership state from the backend and publishes a validated snapshot only
 * while the requesting authority is still current. refresh pins the request to a scope built from
 * the session and environment. Under AndroidMembershipPersistence.lock it reserves a publication
 * revision and marks it in flight. refreshReserved then fetches the catalog and credits, builds
 * the snapshot and publishes it, and the in-flight mark is cleared afterwards in every case. The
 * authority is re-read before each backend call and again at publication, through a closure that
 * also records when the request is stale.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.BackendEnvironment

internal class AndroidMembershipRepository(
    private val publicationStore: AndroidMembershipPublicationStore,
    private val dataSourceFactory: AndroidMembershipDataSourceFactory,
    private val currentAuthority: () -> AndroidMembershipAuthorityContext?,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val requestAuthorityIsCurrentLocked: () -> Boolean = { true }
) : AndroidMembershipRefreshing {
    // Mutable flag shared by the publication-scope closure and the caller. It lets a null scope
    // caused by a stale request be told apart later from a sign-out or a scope change.
    private class SupersededSignal {
        var value = false
    }

    override fun refresh(
        initialSession: AndroidScopedAuthSession,
        backendEnvironment: BackendEnvironment
    ): AndroidMembershipRefreshResult {
        // Identity the whole request is pinned to. Each later authority read must equal it
        // exactly, so switching environment, account or auth session mid-refresh aborts.
        val expectedScope = AndroidMembershipAuthorityScope(
            backendEnvironment = backendEnvironment,
            accountID = initialSession.session.user.id,
            authSessionScopeID = initialSession.authSessionScopeID
        )
        // A throwing authority lookup is treated as a transient outage (Unavailable), not as
        // signed out.
        val startAuthority = try {
            currentAuthority()
        } catch (_: Throwable) {
            return AndroidMembershipRefreshResult.Unavailable
        }
        when {
            startAuthority == null -> return AndroidMembershipRefreshResult.SignedOut
            startAuthority.scope != expectedScope -> return AndroidMembershipRefreshResult.AuthorityChanged
        }

        val supersededSignal = SupersededSignal()
        // Scope a publication may commit to; trips the signal once this request is no longer current.
        fun currentPublicationScope(): AndroidMembershipAuthorityScope? {
            // A throwing check counts the same as false. Setting the flag before returning null
            // lets callers report Superseded instead of AuthorityChanged.
            val authorityStillCurrent = runCatching { requestAuthorityIsCurrentLocked() }.getOrDefault(false)
            if (!authorityStillCurrent) {
                supersededSignal.value = true
                return null
            }
            // A failing lookup yields null without setting the flag, so the caller classifies it
            // through classifyCurrent.
            return try {
                currentAuthority()?.scope
            } catch (_: Throwable) {
                null
            }
        }
        val publicationProvider = AndroidMembershipCurrentAuthorityProvider(
            ::currentPublicationScope
        )

        // Reservation and in-flight marking share one hold of the persistence lock. A throwing
        // reservation is treated like a refused one, and the request then returns early without
        // reaching the data source.
        val reservation = synchronized(AndroidMembershipPersistence.lock) {
            try {
                publicationStore.reservePublication(
                    expectedScope,
                    publicationProvider
                )
            } catch (_: Throwable) {
                null
            }?.also {
                AndroidMembershipRefreshInFlight.markLocked(
                    expectedScope,
                    it.publicationRevision
                )
            }
        } ?: return if (supersededSignal.value) {
            AndroidMembershipRefreshResult.Superseded
        } else {
            // With the flag unset, the live authority picks SignedOut or AuthorityChanged. If it
            // still matches, the refused reservation is reported as Unavailable.
            classifyCurrent(expectedScope) ?: AndroidMembershipRefreshResult.Unavailable
        }
        return try {
            refreshReserved(
                expectedScope,
                backendEnvironment,
                reservation,
                publicationProvider,
                supersededSignal
            )
        } finally {
            // Clearing by revision in finally means an exception or early return in
            // refreshReserved never leaves this revision marked in flight.
            AndroidMembershipRefreshInFlight.clear(reservation.publicationRevision)
        }
    }

    private fun refreshReserved(
        expectedScope: AndroidMembershipAuthorityScope,
        backendEnvironment: BackendEnvironment,
        reservation: AndroidMembershipPublicationReservation,
        publicationProvider: AndroidMembershipCurrentAuthorityProvider,
        supersededSignal: SupersededSignal
    ): AndroidMembershipRefreshResult {
        val dataSource = try {
            dataSourceFactory.create(backendEnvironment)
        } catch (_: Throwable) {
            return AndroidMembershipRefreshResult.Unavailable
        }

        // Re-read just before each backend call, so the call uses the current authority's session.
        // A sign-out or session change stops the refresh before any network use.
        val catalogAuthority = try {
            currentAuthority()
        } catch (_: Throwable) {
            return AndroidMembershipRefreshResult.Unavailable
        }
        when {
            catalogAuthority == null -> return AndroidMembershipRefreshResult.SignedOut
            catalogAuthority.scope != expectedScope -> {
                return AndroidMembershipRefreshResult.AuthorityChanged
            }
        }
        val catalog = try {
            dataSource.billingProductsV2(catalogAuthority.scopedSession.session)
        } catch (_: Throwable) {
            return AndroidMembershipRefreshResult.Unavailable
        }

        val summaryAuthority = try {
            currentAuthority()
        } catch (_: Throwable) {
            return AndroidMembershipRefreshResult.Unavailable
        }
        when {
            summaryAuthority == null -> return AndroidMembershipRefreshResult.SignedOut
            summaryAuthority.scope != expectedScope -> {
                return AndroidMembershipRefreshResult.AuthorityChanged
            }
        }
        val credits = try {
            dataSource.credits(summaryAuthority.scopedSession.session)
        } catch (_: Throwable) {
            return AndroidMembershipRefreshResult.Unavailable
        }

        // A throwing clock or a non-positive time such as 0 ends here as Unavailable. Left to
        // create, the same value would surface as InvalidCommerce.
        val refreshedAt = try {
            clock()
        } catch (_: Throwable) {
            return AndroidMembershipRefreshResult.Unavailable
        }
        if (refreshedAt <= 0L) return AndroidMembershipRefreshResult.Unavailable
        // Missing membership is reported as Unavailable, while catalog resolution problems below
        // are InvalidCommerce.
        val membership = credits.membership ?: return AndroidMembershipRefreshResult.Unavailable
        val products = try {
            AndroidMembershipProducts.resolve(catalog, membership)
        } catch (_: Throwable) {
            return AndroidMembershipRefreshResult.InvalidCommerce
        }
        if (products !is AndroidMembershipProductsResult.Ready) {
            return AndroidMembershipRefreshResult.InvalidCommerce
        }
        val snapshot = try {
            AndroidMembershipSnapshot.create(
                authorityScope = expectedScope,
                displaySnapshotID = reservation.displaySnapshotID,
                publicationRevision = reservation.publicationRevision,
                catalog = catalog,
                credits = credits,
                refreshedAtEpochMillis = refreshedAt
            )
        } catch (_: Throwable) {
            null
        }
            ?: return AndroidMembershipRefreshResult.InvalidCommerce
        return when (
            try {
                publicationStore.publishIfCurrent(snapshot, publicationProvider)
            } catch (_: Throwable) {
                AndroidMembershipPublicationResult.StorageFailed
            }
        ) {
            AndroidMembershipPublicationResult.Published -> {
                AndroidMembershipRefreshResult.Ready(snapshot)
            }
            // If the provider tripped the flag, report Superseded. Otherwise re-check the
            // authority, and if it still equals expectedScope fall back to AuthorityChanged.
            AndroidMembershipPublicationResult.AuthorityChanged -> {
                if (supersededSignal.value) {
                    AndroidMembershipRefreshResult.Superseded
                } else {
                    classifyCurrent(expectedScope) ?: AndroidMembershipRefreshResult.AuthorityChanged
                }
            }
            AndroidMembershipPublicationResult.Superseded -> {
                AndroidMembershipRefreshResult.Superseded
            }
            AndroidMembershipPublicationResult.StorageFailed -> {
                AndroidMembershipRefreshResult.Unavailable
            }
        }
    }

    // Returns SignedOut or AuthorityChanged when the live authority no longer matches, and
    // Unavailable when it cannot be read. It returns null when the authority still matches,
    // leaving the caller's default in force.
    private fun classifyCurrent(
        expectedScope: AndroidMembershipAuthorityScope
    ): AndroidMembershipRefreshResult? {
        val currentAuthority = try {
            currentAuthority()
        } catch (_: Throwable) {
            return AndroidMembershipRefreshResult.Unavailable
        }
        return when {
            currentAuthority == null -> AndroidMembershipRefreshResult.SignedOut
            currentAuthority.scope != expectedScope -> {
                AndroidMembershipRefreshResult.AuthorityChanged
            }
            else -> null
        }
    }
}
