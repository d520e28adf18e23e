package standin.backend

import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.ApiError
import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.BackendEnvironment
import ai.prileno.keyboard.core.ClientBuildMetadata
import ai.prileno.keyboard.core.HelpReplyServerFrame
import ai.prileno.keyboard.core.HelpReplyStartFrame
import ai.prileno.keyboard.core.HelpReplyStreamListener
import ai.prileno.keyboard.core.HelpReplyWebSocketClient
import ai.prileno.keyboard.core.TemplateLayoutOrderMode
import ai.prileno.keyboard.core.TemplateLayoutSaveRequest
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The app's core clients against the running backend stand-in, reached through the base-URL setting. */
class BackendStandInTest {
    private val standIn = BackendStandIn(dailyFreeUnits = 2).start()
    private val baseUrl = System.setProperty(BackendEnvironment.BASE_URL_PROPERTY, standIn.baseUrl.toString())
        .let { BackendEnvironment.Prod.defaultBaseUrl }
    private val build = ClientBuildMetadata("android", "direct", "ai.prileno.keyboard", "1.0.16", 20, "a".repeat(64))
    private val api = AgentKeyboardApiClient(baseUrl, build)

    @After
    fun stop() {
        System.clearProperty(BackendEnvironment.BASE_URL_PROPERTY)
        standIn.close()
    }

    private fun signIn(): AuthSession {
        val phone = "+8613800000001"
        return api.verifyPhoneCode(phone, checkNotNull(api.requestPhoneCode(phone).debugCode))
    }

    /** The frames of one help-reply stream up to its terminal frame; a client-side failure fails the test. */
    private fun stream(session: AuthSession, templateId: String, mode: String): List<HelpReplyServerFrame> {
        val events = LinkedBlockingQueue<Any>()
        val socket = HelpReplyWebSocketClient(baseUrl, build).start(
            session,
            HelpReplyStartFrame("preset", UUID.randomUUID().toString(), "今天加班好累，不想说话", templateId, mode),
            object : HelpReplyStreamListener {
                override fun onFrame(frame: HelpReplyServerFrame) = events.put(frame)
                override fun onFailure(error: Throwable) = events.put(error)
                override fun onClosed() = Unit
            },
        )
        val frames = mutableListOf<HelpReplyServerFrame>()
        while (frames.lastOrNull() !is HelpReplyServerFrame.Final && frames.lastOrNull() !is HelpReplyServerFrame.Error) {
            frames += events.poll(10, TimeUnit.SECONDS) as? HelpReplyServerFrame ?: throw AssertionError("stream failed: $events")
        }
        socket.close(1000, "done")
        return frames
    }

    @Test
    fun signInByCodeThenRefresh() {
        val session = signIn()
        val refreshed = api.refreshSession(session.refreshToken)
        assertEquals(session.user.id, refreshed.user.id)
        assertNotEquals(session.accessToken, refreshed.accessToken)
        assertEquals(2, api.credits(refreshed).availableUnits)
        // A refresh token is spent by its use.
        assertTrue(runCatching { api.refreshSession(session.refreshToken) }.exceptionOrNull() is ApiError.AuthenticationRequired)
    }

    @Test
    fun helpReplyStreamsEndInFinalInSingleAndMultipleModes() {
        val session = signIn()
        val template = api.templates(session).items.first { "multiple" in it.supportedReplyCountModes }
        for ((mode, count) in listOf("single" to 1, "multiple" to 3)) {
            val frames = stream(session, template.id, mode)
            assertTrue(frames.first() is HelpReplyServerFrame.Ready)
            val final = frames.last() as HelpReplyServerFrame.Final
            assertEquals(count, final.candidates.size)
            val streamed = frames.filterIsInstance<HelpReplyServerFrame.Delta>().flatMap { it.deltas }
                .groupBy({ it.candidateId }, { it.contentDelta }).mapValues { it.value.joinToString("") }
            assertEquals(final.candidates.associate { it.id to it.content }, streamed)
        }
        assertEquals(2, api.stats(session).generatedReplies)
    }

    @Test
    fun userWithoutCreditsGetsInsufficientCredits() {
        val session = signIn()
        repeat(2) { assertTrue(stream(session, "comfort", "single").last() is HelpReplyServerFrame.Final) }
        val refused = stream(session, "comfort", "single").last() as HelpReplyServerFrame.Error
        assertEquals("INSUFFICIENT_CREDITS", refused.code)
        assertEquals(0, api.credits(session).availableUnits)
    }

    @Test
    fun templateLayoutSaveWithStaleRevisionIsRefused() {
        val session = signIn()
        val layout = api.templateLayout(session)
        val ids = layout.layoutItems.map { it.templateId }
        val request = TemplateLayoutSaveRequest(
            layout.preferenceRevision, TemplateLayoutOrderMode.Custom, ids.takeLast(2).reversed(), listOf(ids.first()), "mutation-1",
        )
        assertEquals(layout.preferenceRevision + 1, api.saveTemplateLayout(session, request).preferenceRevision)
        assertEquals(ids.takeLast(2).reversed(), api.templates(session).items.take(2).map { it.id })
        val stale = runCatching { api.saveTemplateLayout(session, request.copy(mutationId = "mutation-2")) }.exceptionOrNull()
        assertEquals(409, (stale as ApiError.Server).statusCode)
    }
}
