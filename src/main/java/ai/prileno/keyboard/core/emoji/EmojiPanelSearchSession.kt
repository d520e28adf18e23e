/*
 * Runs the emoji panel's search state machine on one thread. enter, leave, setFocused and setQuery
 * replace an immutable snapshot, queue it and call drain. drain hands each queued snapshot to
 * onSnapshotChange in order, then starts the pending request through startWork. Each request
 * carries the panel epoch and query revision current when it was made. Entering, leaving and each
 * accepted query change bump these counters, so complete drops any result whose request no longer
 * matches the snapshot, and only one request is in flight at a time. If either counter would pass
 * Long.MAX_VALUE, the session latches into UNAVAILABLE and stops accepting enter and query
 * changes.
 */
package ai.prileno.keyboard.core.emoji

import java.util.ArrayDeque
import java.util.Collections
import java.util.concurrent.RejectedExecutionException

class EmojiPanelSearchSession(
    private val startWork: (EmojiPanelSearchRequest, (EmojiPanelSearchRequest, EmojiPanelSearchWorkResult) -> Unit) -> Unit,
    initialPanelEpoch: Long,
    initialQueryRevision: Long,
) {
    /**
     * Starts both the panel epoch and the query revision counters at zero.
     */
    constructor(
        startWork: (EmojiPanelSearchRequest, (EmojiPanelSearchRequest, EmojiPanelSearchWorkResult) -> Unit) -> Unit,
    ) : this(startWork, 0, 0)

    /**
     * Captured at construction; every public accessor and complete compare against it.
     */
    private val ownerThread = Thread.currentThread()
    /**
     * FIFO of snapshots not yet handed to onSnapshotChange; a publish made while a listener runs
     * appends here, so the outer drain delivers it after the current one.
     */
    private val snapshotNotifications = ArrayDeque<EmojiPanelSearchSnapshot>()
    /**
     * Request waiting to start; cleared when drain takes it or when the panel or query moves on.
     */
    private var pendingRequest: EmojiPanelSearchRequest? = null
    /**
     * Request handed to startWork whose callback has not yet been accepted; while it is set, drain
     * starts nothing else.
     */
    private var inFlightRequest: EmojiPanelSearchRequest? = null
    /**
     * Request that the current LOADING snapshot belongs to; it is null while browsing or inactive,
     * and a result counts only if it matches this.
     */
    private var currentRequest: EmojiPanelSearchRequest? = null
    /**
     * Largest epoch and revision issued so far; they only grow, and reaching Long.MAX_VALUE ends
     * the session through failClosedForIdentityExhaustion.
     */
    private var epochHighWater: Long
    private var queryRevisionHighWater: Long
    /**
     * Latched once a counter can't grow, and never reset.
     */
    private var identityExhausted = false

    var onSnapshotChange: ((EmojiPanelSearchSnapshot) -> Unit)? = null
        get() {
            checkOwnerThread()
            return field
        }
        set(value) {
            checkOwnerThread()
            field = value
        }

    /**
     * Read-only outside the class; every change goes through publish, so listeners see each state.
     */
    var snapshot: EmojiPanelSearchSnapshot
        get() {
            checkOwnerThread()
            return field
        }
        private set

    /**
     * Guards drain against re-entry from a listener or from a startWork callback that runs
     * synchronously.
     */
    private var isDraining = false

    init {
        // Negative starting counters are rejected with IllegalArgumentException.
        require(initialPanelEpoch >= 0)
        require(initialQueryRevision >= 0)
        snapshot = EmojiPanelSearchSnapshot(
            phase = EmojiPanelSearchPhase.INACTIVE,
            isActive = false,
            query = "",
            isFocused = false,
            panelEpoch = initialPanelEpoch,
            queryRevision = initialQueryRevision,
            matches = emptyList(),
        )
        epochHighWater = initialPanelEpoch
        queryRevisionHighWater = initialQueryRevision
    }

    fun enter() {
        checkOwnerThread()
        // Entering twice does nothing, and once the counters are exhausted the panel can't be
        // reopened.
        if (snapshot.isActive || identityExhausted) return
        // Example: epochHighWater 4 becomes 5, and the browsing snapshot carries epoch 5, so a
        // result still in flight for epoch 4 is ignored.
        val nextEpoch = incrementEpoch() ?: run {
            failClosedForIdentityExhaustion(isActive = false)
            return
        }
        // inFlightRequest is left set; its result still arrives, fails the checks in complete and
        // only frees the slot.
        pendingRequest = null
        currentRequest = null
        snapshot = EmojiPanelSearchSnapshot(
            phase = EmojiPanelSearchPhase.BROWSING,
            isActive = true,
            query = "",
            isFocused = false,
            panelEpoch = nextEpoch,
            queryRevision = queryRevisionHighWater,
            matches = emptyList(),
        )
        publish()
    }

    fun leave() {
        checkOwnerThread()
        if (!snapshot.isActive) return
        // After exhaustion the counters can't grow, so the closed snapshot reuses the high-water
        // values.
        if (identityExhausted) {
            pendingRequest = null
            currentRequest = null
            snapshot = EmojiPanelSearchSnapshot(
                phase = EmojiPanelSearchPhase.INACTIVE,
                isActive = false,
                query = "",
                isFocused = false,
                panelEpoch = epochHighWater,
                queryRevision = queryRevisionHighWater,
                matches = emptyList(),
            )
            publish()
            return
        }
        // Bumping the epoch on leave keeps a later session's requests distinct from any still
        // running.
        val nextEpoch = incrementEpoch() ?: run {
            failClosedForIdentityExhaustion(isActive = false)
            return
        }
        pendingRequest = null
        currentRequest = null
        snapshot = EmojiPanelSearchSnapshot(
            phase = EmojiPanelSearchPhase.INACTIVE,
            isActive = false,
            query = "",
            isFocused = false,
            panelEpoch = nextEpoch,
            queryRevision = queryRevisionHighWater,
            matches = emptyList(),
        )
        publish()
    }

    fun setFocused(isFocused: Boolean) {
        checkOwnerThread()
        // Focus changes don't bump the revision, so a running search stays current.
        if (!snapshot.isActive || snapshot.isFocused == isFocused) return
        snapshot = snapshot.copy(isFocused = isFocused)
        publish()
    }

    fun setQuery(query: String) {
        checkOwnerThread()
        // Queries equal under EmojiSearchScalarSemanticsV2 count as unchanged and don't bump the
        // revision.
        if (!snapshot.isActive || identityExhausted || EmojiSearchScalarSemanticsV2.equal(snapshot.query, query)) return
        val nextRevision = incrementQueryRevision() ?: run {
            failClosedForIdentityExhaustion(isActive = true)
            return
        }
        // A query is searchable if either normalization leaves something; otherwise the panel goes
        // back to browsing with no request.
        val canonicalQuery = EmojiSearchNormalizationV2.text(query).isNotEmpty()
            || EmojiSearchNormalizationV2.pinyin(query).isNotEmpty()
        if (!canonicalQuery) {
            pendingRequest = null
            currentRequest = null
            snapshot = EmojiPanelSearchSnapshot(
                phase = EmojiPanelSearchPhase.BROWSING,
                isActive = true,
                query = query,
                isFocused = snapshot.isFocused,
                panelEpoch = snapshot.panelEpoch,
                queryRevision = nextRevision,
                matches = emptyList(),
            )
            publish()
            return
        }
        // The identity pairs the current epoch with the new revision; for epoch 3 and revision 7
        // the request is (3, 7).
        val request = EmojiPanelSearchRequest(
            identity = EmojiPanelSearchRequestIdentity(snapshot.panelEpoch, nextRevision),
            query = query,
            limit = RESULT_LIMIT,
        )
        currentRequest = request
        snapshot = EmojiPanelSearchSnapshot(
            phase = EmojiPanelSearchPhase.LOADING,
            isActive = true,
            query = query,
            isFocused = snapshot.isFocused,
            panelEpoch = snapshot.panelEpoch,
            queryRevision = nextRevision,
            matches = emptyList(),
        )
        // Set just before publish, so the drain that publish runs delivers the LOADING snapshot
        // first and then starts this request.
        pendingRequest = request
        publish()
    }

    private fun complete(
        completedRequest: EmojiPanelSearchRequest,
        result: EmojiPanelSearchWorkResult,
    ) {
        checkOwnerThread()
        // A repeated or late callback for a request no longer in flight does nothing.
        if (!inFlightRequest.sameRequest(completedRequest)) return
        // Freeing the slot first lets drain start a newer pending request.
        inFlightRequest = null
        // A result applies only while the session is active and its request still matches the
        // current request, epoch, revision and query.
        if (
            !snapshot.isActive
            || !currentRequest.sameRequest(completedRequest)
            || snapshot.panelEpoch != completedRequest.identity.panelEpoch
            || snapshot.queryRevision != completedRequest.identity.queryRevision
            || !EmojiSearchScalarSemanticsV2.equal(snapshot.query, completedRequest.query)
        ) {
            // Drain still runs, so a request queued during this search can start.
            drain()
            return
        }
        pendingRequest = null
        val resultSnapshot = when (result) {
            is EmojiPanelSearchWorkResult.Matches -> {
                // An empty list after deduplication yields EMPTY rather than RESULTS.
                val matches = limitedUnique(result.matches)
                EmojiPanelSearchSnapshot(
                    phase = if (matches.isEmpty()) EmojiPanelSearchPhase.EMPTY else EmojiPanelSearchPhase.RESULTS,
                    isActive = true,
                    query = snapshot.query,
                    isFocused = snapshot.isFocused,
                    panelEpoch = snapshot.panelEpoch,
                    queryRevision = snapshot.queryRevision,
                    matches = matches,
                )
            }
            // Also reached from drain when startWork rejects the task.
            EmojiPanelSearchWorkResult.Unavailable -> EmojiPanelSearchSnapshot(
                phase = EmojiPanelSearchPhase.UNAVAILABLE,
                isActive = true,
                query = snapshot.query,
                isFocused = snapshot.isFocused,
                panelEpoch = snapshot.panelEpoch,
                queryRevision = snapshot.queryRevision,
                matches = emptyList(),
            )
        }
        snapshot = resultSnapshot
        publish()
    }

    // Keeps the first match per emoji key, up to RESULT_LIMIT entries.
    private fun limitedUnique(matches: List<EmojiSearchIndexMatchV2>): List<EmojiSearchIndexMatchV2> {
        // Keys come from EmojiSearchScalarSemanticsV2.key, so ids it maps to one key collapse: [a,
        // a, b] gives [a, b], and 70 distinct ids give the first 64.
        val seen = LinkedHashSet<Any?>()
        val bounded = ArrayList<EmojiSearchIndexMatchV2>(matches.size.coerceAtMost(RESULT_LIMIT))
        for (match in matches) {
            val key = EmojiSearchScalarSemanticsV2.key(match.emojiId)
            if (!seen.add(key)) continue
            bounded.add(match)
            if (bounded.size == RESULT_LIMIT) break
        }
        // Wrapped unmodifiable so a published snapshot's list can't be changed through it.
        return Collections.unmodifiableList(bounded)
    }

    /**
     * A null receiver never matches, and queries compare by scalar semantics rather than String
     * equality.
     */
    private fun EmojiPanelSearchRequest?.sameRequest(other: EmojiPanelSearchRequest): Boolean =
        this != null
            && identity == other.identity
            && limit == other.limit
            && EmojiSearchScalarSemanticsV2.equal(query, other.query)

    /**
     * At Long.MAX_VALUE it returns null and leaves the counter alone; otherwise 5 becomes 6 and 6
     * is returned.
     */
    private fun incrementEpoch(): Long? {
        val next = epochHighWater
        if (next == Long.MAX_VALUE) return null
        epochHighWater = next + 1L
        return epochHighWater
    }

    private fun incrementQueryRevision(): Long? {
        val next = queryRevisionHighWater
        if (next == Long.MAX_VALUE) return null
        queryRevisionHighWater = next + 1L
        return queryRevisionHighWater
    }

    /**
     * Clears queued work and publishes UNAVAILABLE at the high-water counters; the query is kept
     * only while the panel stays active.
     */
    private fun failClosedForIdentityExhaustion(isActive: Boolean) {
        identityExhausted = true
        pendingRequest = null
        currentRequest = null
        snapshot = EmojiPanelSearchSnapshot(
            phase = EmojiPanelSearchPhase.UNAVAILABLE,
            isActive = isActive,
            query = if (isActive) snapshot.query else "",
            isFocused = false,
            panelEpoch = epochHighWater,
            queryRevision = queryRevisionHighWater,
            matches = emptyList(),
        )
        publish()
    }

    private fun publish() {
        snapshotNotifications.addLast(snapshot)
        drain()
    }

    // Delivers queued snapshots in order, then starts at most one pending search.
    private fun drain() {
        // Nested calls return at once, and the outer loop picks up whatever they queued.
        if (isDraining) return
        isDraining = true
        try {
            while (true) {
                // Every queued snapshot is delivered before any work starts, so listeners see
                // LOADING before startWork runs.
                if (snapshotNotifications.isNotEmpty()) {
                    val next = snapshotNotifications.removeFirst()
                    onSnapshotChange?.invoke(next)
                    continue
                }
                val request = pendingRequest ?: return
                // Only one search runs at a time; the pending request waits for complete, which
                // drains again.
                if (inFlightRequest != null) return
                pendingRequest = null
                // A request superseded after it was queued is dropped without starting.
                if (!request.isCurrentLoadingRequest()) continue
                // Marked in flight before startWork, so a synchronous callback passes the check in
                // complete.
                inFlightRequest = request
                try {
                    startWork(request) { completedRequest, result ->
                        complete(completedRequest, result)
                    }
                } catch (e: RejectedExecutionException) {
                    // If the executor rejects the task and no callback has already completed it,
                    // the search ends as UNAVAILABLE.
                    if (inFlightRequest.sameRequest(request)) {
                        complete(request, EmojiPanelSearchWorkResult.Unavailable)
                    }
                }
            }
        } finally {
            // Reset even when a listener or startWork throws, so later calls can drain again.
            isDraining = false
        }
    }

    /**
     * True only if the request still belongs to the LOADING snapshot now held.
     */
    private fun EmojiPanelSearchRequest.isCurrentLoadingRequest(): Boolean =
        snapshot.isActive
            && snapshot.phase == EmojiPanelSearchPhase.LOADING
            && currentRequest.sameRequest(this)
            && snapshot.panelEpoch == identity.panelEpoch
            && snapshot.queryRevision == identity.queryRevision
            && EmojiSearchScalarSemanticsV2.equal(snapshot.query, query)

    private fun checkOwnerThread() {
        // Throws IllegalStateException when called from any thread other than the one that built
        // the session.
        check(Thread.currentThread() === ownerThread) {
            "EmojiPanelSearchSession must be driven on its construction thread"
        }
    }

    companion object {
        /**
         * Caps both the request limit and the matches kept in a snapshot.
         */
        const val RESULT_LIMIT = 64
    }
}
