/*
 * Tests AdoptionOutboxStore, which persists adoption events per delivery scope in a database file
 * until receipts answer them. It also tests the claim, park and reconcile steps that choose which
 * scope drains next. The events come from a real AdoptionSessionTracker, so their ids, payloads
 * and order have the form the app produces. Each test opens a store on a named database file and
 * appends with no opening-resume change. It reads back through peekReady, pendingCount and the
 * schedule snapshot at chosen clock values in milliseconds.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.AdoptionBatchItem
import ai.prileno.keyboard.core.AdoptionCandidate
import ai.prileno.keyboard.core.AdoptionEventContext
import ai.prileno.keyboard.core.AdoptionEventReceipt
import ai.prileno.keyboard.core.AdoptionImeSurface
import ai.prileno.keyboard.core.AdoptionOriginClient
import ai.prileno.keyboard.core.AdoptionPresentationKind
import ai.prileno.keyboard.core.AdoptionReceiptDisposition
import ai.prileno.keyboard.core.AdoptionSessionTracker
import ai.prileno.keyboard.core.AdoptionTaskType
import ai.prileno.keyboard.core.BackendEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdoptionOutboxStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Every test but the last stores under this one scope; pending counts and peeks are per scope.
     */
    private val scope = AdoptionDeliveryScope(BackendEnvironment.Prod, "user-1")

    /**
     * Each call opens a new store on the same file, which is how the first test reopens it.
     */
    private fun store() = AdoptionOutboxStore(context, "adoption-outbox-test.db")

    /** Three events of one help reply: the final result, its commit and its impression. */
    private fun events(): List<AdoptionBatchItem> {
        val tracker = AdoptionSessionTracker(
            AdoptionTaskType.HelpReply,
            "request-1",
            "record-1",
            AdoptionOriginClient("1.0.16", "20", "direct", "session-1"),
            AdoptionEventContext(replyCountMode = "single"),
            AdoptionImeSurface.HelpReply,
        )
        val presentation = tracker.receiveFinalResult(1, AdoptionPresentationKind.HostInput, listOf(AdoptionCandidate("c0", 0)))
        // take(1) keeps only the first impression event; the tests below count on three events in
        // all.
        return presentation.items + tracker.presentationCommitted(presentation.token) +
            tracker.presentationImpressed(presentation.token).take(1)
    }

    /**
     * Passes AdoptionOpeningResumeMutation.None, and a clock of 1 000 ms unless another is given.
     */
    private fun AdoptionOutboxStore.append(items: List<AdoptionBatchItem>, nowMs: Long = 1_000L) =
        appendAndUpdateOpeningResume(scope, items, AdoptionOpeningResumeMutation.None, nowMs)

    @Test
    fun appendedEventsOutliveAReopenOnTheScopesOwnStream() {
        val items = events()
        store().apply {
            val appended = append(items)
            // Client sequences start at 1 and follow the list order within the scope.
            assertEquals(listOf(1L, 2L, 3L), appended.events.map { it.clientSequence })
            // The first event arms the drain at once.
            assertEquals(1_000L, appended.schedulePermit?.earliestDueAtMs)
            close()
        }

        val reopened = store()
        // The new store instance finds all three events in the file, so they survived close().
        assertEquals(3, reopened.pendingCount(scope))
        val stored = reopened.peekReady(scope, 50, 1_000L).map { it.item.envelope }
        assertEquals(items.map { it.eventId }, stored.map { it.eventId })
        assertEquals(listOf(1L, 2L, 3L), stored.map { it.clientSequence })
        // All three events carry a single stream id.
        assertEquals(1, stored.map { it.eventStreamId }.toSet().size)
        // The same event again is already present; another payload under its id is a conflict.
        assertEquals(
            AdoptionOutboxAppendResult(items[1].eventId, AdoptionOutboxAppendDisposition.AlreadyPresent, 2L),
            reopened.append(listOf(items[1])).events.single(),
        )
        // The same eventId with a different requestId in the envelope is a different payload under
        // an id already stored.
        val altered = items[1].copy(envelope = items[1].envelope.copy(requestId = "request-2"))
        assertThrows(AdoptionOutboxConflictException::class.java) { reopened.append(listOf(altered)) }
        reopened.close()
    }

    @Test
    fun aRetriedEntryWaitsOutThePolicyDelayAndHoldsBackTheEntriesBehindIt() {
        val store = store()
        store.append(events())
        // A limit of 1 returns only the head entry, sequence 1.
        val first = store.peekReady(scope, 1, 1_000L)
        // The store's own default delay policy is passed as a function reference; the entry
        // records its attempt and the error kind "transport".
        store.markRetry(first, "transport", 1_000L, AdoptionOutboxStore::defaultRetryDelayMs)

        // The first attempt waits between half and all of one second.
        assertTrue(store.peekReady(scope, 50, 1_499L).isEmpty())
        // At 2 000 ms any delay in that range has passed; with limit 2 the retried entry comes
        // back first, so it kept its place ahead of the others.
        val ready = store.peekReady(scope, 2, 2_000L)
        assertEquals(2, ready.size)
        assertEquals(1 to "transport", ready.first().attemptCount to ready.first().lastError)
        // Retrying removes nothing: all three are still pending.
        assertEquals(3, store.pendingCount(scope))
        store.close()
    }

    @Test
    fun receiptsClearAcceptedAndDuplicateEventsAndDeadLetterRejectedOnes() {
        val store = store()
        store.append(events())
        val batch = store.peekReady(scope, 50, 1_000L)
        // Builds the receipt for batch position index with that entry's event id and null as its
        // last argument.
        fun receipt(index: Int, disposition: AdoptionReceiptDisposition) =
            AdoptionEventReceipt(index, batch[index].eventId, disposition, null)

        // Receipts that do not answer the batch change nothing.
        assertThrows(IllegalArgumentException::class.java) {
            // A single receipt for a batch of three is refused with IllegalArgumentException.
            store.applyReceipts(batch, listOf(receipt(0, AdoptionReceiptDisposition.Accepted)), 2_000L)
        }
        assertEquals(3, store.pendingCount(scope))

        // The receipts arrive out of order (2, 0, 1); each one names its batch index and event id.
        val applied = store.applyReceipts(
            batch,
            listOf(
                receipt(2, AdoptionReceiptDisposition.Rejected),
                receipt(0, AdoptionReceiptDisposition.Accepted),
                receipt(1, AdoptionReceiptDisposition.Duplicate),
            ),
            2_000L,
        )
        // Accepted and Duplicate both count as acknowledged and Rejected as dead-lettered; either
        // way nothing stays pending.
        assertEquals(AdoptionReceiptApplyResult(acknowledged = 2, deadLettered = 1), applied)
        assertEquals(0, store.pendingCount(scope))
        store.close()
    }

    @Test
    fun aScopeArmedDuringAnotherScopesRunIsDrainedNext() {
        val store = store()
        // claim takes the current schedule token; the cast makes any result other than Claimed
        // fail the test with ClassCastException.
        fun scope(owner: String) = AdoptionDeliveryScope(BackendEnvironment.Prod, owner)
        fun claim(nowMs: Long) =
            (store.claim(store.readScheduleSnapshot().token(), nowMs) as AdoptionDrainClaimResult.Claimed).lease
        store.append(events())
        // The first claim leases user-1's scope, the only one holding events at that point.
        val first = claim(1_000L)

        // While user-1's run is in flight another account captures events; the run then parks.
        store.appendAndUpdateOpeningResume(scope("user-2"), events(), AdoptionOpeningResumeMutation.None, 1_100L)
        // Parking reports Scheduled because user-2 is waiting, and the next claim goes to user-2.
        assertTrue(store.parkAfterRun(first, 1_200L) is AdoptionDrainParkResult.Scheduled)
        val second = claim(1_300L)
        assertEquals(scope("user-2"), second.deliveryScope)

        // And again while user-2's run delivers all it had.
        store.appendAndUpdateOpeningResume(scope("user-3"), events(), AdoptionOpeningResumeMutation.None, 1_400L)
        // Reads user-2's whole batch at 1 400 ms and accepts every entry, leaving user-2 with
        // nothing pending.
        val batch = store.peekReady(second.deliveryScope, 50, 1_400L)
        store.applyReceipts(
            batch,
            batch.mapIndexed { index, entry -> AdoptionEventReceipt(index, entry.eventId, AdoptionReceiptDisposition.Accepted, null) },
            1_500L,
        )
        // Reconciling after the run reports Scheduled because user-3 was armed meanwhile, and the
        // next claim picks user-3.
        assertTrue(store.reconcileAfterRun(second, 1_500L) is AdoptionDrainReconcileResult.Scheduled)
        assertEquals(scope("user-3"), claim(1_600L).deliveryScope)
        store.close()
    }
}
