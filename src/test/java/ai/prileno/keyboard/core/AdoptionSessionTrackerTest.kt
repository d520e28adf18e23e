/*
 * Pins down how AdoptionSessionTracker numbers and labels events. tracker() builds one with fixed
 * request, origin and context values, a counter-backed nextId that yields a fresh prefixed id per
 * call, and a fixed clock. The tests check that sequence numbers run from 1 in the order events
 * are produced, that candidate impressions follow candidate index rather than list order, and that
 * a carried interaction id is kept while the event stream id is new.
 */
package ai.prileno.keyboard.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AdoptionSessionTrackerTest {
    /**
     * Shared by every tracker built in one test, so a second tracker never reuses the first one's
     * ids.
     */
    private var ids = 0

    private fun tracker(existingInteractionId: String? = null) = AdoptionSessionTracker(
        taskType = AdoptionTaskType.HelpReply,
        requestId = "request-1",
        recordId = "record-1",
        originClient = AdoptionOriginClient("1.0.16", "20", "direct", "session-1"),
        context = AdoptionEventContext(replyCountMode = "multiple"),
        initialSurface = AdoptionImeSurface.HelpReply,
        existingInteractionId = existingInteractionId,
        nextId = { prefix -> "$prefix-${++ids}" },
        now = { "2025-01-31T08:00:00Z" },
    )

    @Test
    fun eventsAreNumberedFromOneOnTheTrackersStream() {
        val tracker = tracker()
        // Given out of index order; the impressions later come back as c0 then c1.
        val candidates = listOf(AdoptionCandidate("c1", 1), AdoptionCandidate("c0", 0))
        // The final result yields one event, sequence 1, plus the token the later calls need.
        val presentation = tracker.receiveFinalResult(2, AdoptionPresentationKind.CandidatePanel, candidates)
        val committed = tracker.presentationCommitted(presentation.token)
        // A rejected second commit draws no sequence number.
        assertTrue(runCatching { tracker.presentationCommitted(presentation.token) }.isFailure)
        val impressed = tracker.presentationImpressed(presentation.token)

        // In call order: one final result, one commit, then one result impression and two
        // candidate impressions, numbered 1 to 5.
        val events = (presentation.items + committed + impressed).map { it.envelope }
        assertEquals(listOf(1L, 2L, 3L, 4L, 5L), events.map { it.clientSequence })
        assertEquals(
            listOf(
                AdoptionEventName.ResultFinalReceived,
                AdoptionEventName.ResultPresentationCommitted,
                AdoptionEventName.ResultImpression,
                AdoptionEventName.CandidateImpression,
                AdoptionEventName.CandidateImpression,
            ),
            events.map { it.eventName },
        )
        assertEquals(listOf("c0", "c1"), events.drop(3).map { it.candidateId })
        assertEquals(setOf(tracker.eventStreamId), events.map { it.eventStreamId }.toSet())
        assertEquals(setOf(tracker.interactionId), events.map { it.interactionId }.toSet())
    }

    @Test
    fun aCarriedInteractionIdIsReusedOnANewStream() {
        val first = tracker()
        val reused = tracker(existingInteractionId = first.interactionId)
        assertEquals(first.interactionId, reused.interactionId)
        assertNotEquals(first.eventStreamId, reused.eventStreamId)
        val item = reused.receiveFinalResult(1, AdoptionPresentationKind.HostInput).items.single().envelope
        assertEquals(first.interactionId to 1L, item.interactionId to item.clientSequence)
        // A tracker built without a carried id gets a new interaction id.
        assertNotEquals(tracker().interactionId, first.interactionId)
        // A blank carried id is rejected with IllegalArgumentException.
        assertTrue(runCatching { tracker(existingInteractionId = " ") }.exceptionOrNull() is IllegalArgumentException)
    }
}
