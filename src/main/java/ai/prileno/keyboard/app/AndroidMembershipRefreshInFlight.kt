package ai.prileno.keyboard.app

import android.os.SystemClock

/**
 * Process-local registry of reserved membership publication revisions holding a refresh-
 * authority permit. Deliberately not persisted: nothing here survives a process restart.
 *
 * ## Revision-keyed, not scope-keyed
 * Every entry carries the exact publication revision it was marked under, and clearing is always
 * by revision, so a fetch can only ever clear its own permit and never a newer one on the same
 * scope. The scope-keyed queries ([isInFlight], [awaitClear]) only observe liveness.
 *
 * ## Clock choice -- why `elapsedRealtime`, not `uptimeMillis`
 * [Reservation.markedAtMillis] is stamped from [SystemClock.elapsedRealtime] (monotonic
 * *including* time spent in deep sleep), not [SystemClock.uptimeMillis] (deep-sleep-excluded),
 * so the bounded-TTL reaper ([MAX_IN_FLIGHT_MILLIS]) measures real elapsed time.
 *
 * Time is read through a clock that defaults to [SystemClock.elapsedRealtime] and is swappable via
 * [setClockForTest] so the reaper can be exercised in tests without real-time sleeps. Registry
 * access and clock swaps are serialized under [AndroidMembershipPersistence.lock].
 */
object AndroidMembershipRefreshInFlight {
    /**
     * Bounded reap TTL for a permit whose release never arrives. Reaping emits no fake failure -- it
     * just frees the scope, and any parked waiter whose scope no longer has a permit is fired on the
     * next [clear].
     */
    const val MAX_IN_FLIGHT_MILLIS = 60_000L

    /** One marked permit: the scope it authorizes and the clock time it was marked at. */
    private data class Reservation(
        val scope: AndroidMembershipAuthorityScope,
        val markedAtMillis: Long
    ) {
        /**
         * Same fields as the data-class default; two marks of one scope at one clock reading
         * compare equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is Reservation) {
                return false
            }
            return scope == other.scope && markedAtMillis == other.markedAtMillis
        }

        override fun hashCode(): Int = scope.hashCode() * 31 + markedAtMillis.hashCode()
    }

    // Liveness is keyed by publication revision, never by scope: a wrong-revision fetch can
    // therefore never release a newer mutation's permit on the same scope.
    private val reservations = LinkedHashMap<Long, Reservation>()
    /**
     * Waiter keeps identity equality, so cancel and removeAll drop only that exact registration,
     * even if two share a scope and callback.
     */
    private val waiters = ArrayList<Waiter>()

    // Production default is the monotonic, deep-sleep-inclusive elapsedRealtime; replaced only
    // through the test seam ([setClockForTest]).
    private var clock: () -> Long = { SystemClock.elapsedRealtime() }

    /**
     * Publishes the reserved publication revision's scoped permit. Caller holds
     * [AndroidMembershipPersistence.lock].
     */
    fun markLocked(scope: AndroidMembershipAuthorityScope, publicationRevision: Long) {
        // Re-marking a revision overwrites its entry and restarts its TTL from the current clock.
        reservations[publicationRevision] = Reservation(
            scope = scope,
            markedAtMillis = now()
        )
    }

    /**
     * Removing an unknown or already-reaped revision changes nothing, but the waiter sweep still
     * runs, so waiters freed by expiry fire here.
     */
    fun clear(publicationRevision: Long) {
        val fired: List<Waiter>
        synchronized(AndroidMembershipPersistence.lock) {
            reservations.remove(publicationRevision)
            fired = takeSatisfiedWaitersLocked()
        }
        // Callbacks run after the lock is released, so they never execute while holding the
        // membership lock.
        fired.forEach(::fire)
    }

    /** Snapshot read for callers that do not also need the live scope token in the same hold. */
    fun isInFlight(scope: AndroidMembershipAuthorityScope): Boolean = synchronized(AndroidMembershipPersistence.lock) {
        isInFlightLocked(scope)
    }

    fun isInFlightLocked(scope: AndroidMembershipAuthorityScope): Boolean {
        // Reap first so an expired permit never reports its scope as busy.
        pruneExpiredLocked()
        return reservations.values.any { reservation -> reservation.scope == scope }
    }

    /**
     * Arms [onCleared] to fire once no permit is marked for [scope]. Returns null, without arming
     * anything, when no live permit is marked for [scope].
     *
     * Returns a [Wakeup] the caller cancels so an abandoned waiter is not retained forever.
     * [onCleared] is invoked after [AndroidMembershipPersistence.lock] has been released; anything
     * it throws is swallowed.
     */
    fun awaitClear(scope: AndroidMembershipAuthorityScope, onCleared: () -> Unit): Wakeup? = synchronized(AndroidMembershipPersistence.lock) {
        // Nothing in flight: return without registering, so the caller proceeds now rather than
        // waiting for a clear.
        if (!isInFlightLocked(scope)) {
            return null
        }
        val waiter = Waiter(scope, onCleared)
        waiters.add(waiter)
        object : Wakeup {
            // Cancelling after the waiter fired, or twice, is harmless: removing an absent waiter
            // changes nothing.
            override fun cancel() {
                synchronized(AndroidMembershipPersistence.lock) {
                    waiters.remove(waiter)
                }
            }
        }
    }

    /**
     * Removes and returns waiters whose scope permit has gone away (cleared or expired). Caller holds
     * [AndroidMembershipPersistence.lock]; the caller fires them after releasing it.
     */
    private fun takeSatisfiedWaitersLocked(): List<Waiter> {
        // Expiry counts as release, so waiters on a reaped scope are taken too.
        pruneExpiredLocked()
        val fired = waiters.filter { waiter ->
            reservations.values.none { reservation ->
                reservation.scope == waiter.scope
            }
        }
        waiters.removeAll(fired.toSet())
        return fired
    }

    /**
     * Drops permits marked [MAX_IN_FLIGHT_MILLIS] or more ago -- the bounded stale-entry reap that
     * keeps a stranded permit from blocking its scope forever.
     */
    private fun pruneExpiredLocked() {
        // Example: now 100_000 gives cutoff 40_000; a permit marked at 40_000 is reaped, one at
        // 40_001 survives.
        val cutoff = now() - MAX_IN_FLIGHT_MILLIS
        reservations.entries.removeAll { (_, reservation) -> reservation.markedAtMillis <= cutoff }
    }

    /**
     * Reads the clock defensively: a throwing clock must not propagate into this registry, which is
     * called under the membership lock. A failed read yields 0L.
     */
    private fun now(): Long = try {
        clock()
    } catch (_: Throwable) {
        // With a 0 reading the cutoff is -60_000, so that call reaps nothing stamped from a
        // non-negative clock.
        0L
    }

    private fun fire(waiter: Waiter) {
        try {
            waiter.onCleared()
        } catch (_: Throwable) {
            // A failing callback must not stop the remaining waiters from firing.
        }
    }

    /** Swaps the clock for a test-controlled one. */
    fun setClockForTest(clock: () -> Long) {
        synchronized(AndroidMembershipPersistence.lock) {
            this.clock = clock
        }
    }

    /** Clears all permits and waiters and restores the elapsedRealtime clock. Test cleanup. */
    fun resetForTest() {
        synchronized(AndroidMembershipPersistence.lock) {
            reservations.clear()
            waiters.clear()
            clock = { SystemClock.elapsedRealtime() }
        }
    }

    fun interface Wakeup {
        fun cancel()
    }

    private class Waiter(
        val scope: AndroidMembershipAuthorityScope,
        val onCleared: () -> Unit
    )
}
