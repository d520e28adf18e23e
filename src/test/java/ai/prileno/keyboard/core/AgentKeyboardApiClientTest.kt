/*
 * Runs AgentKeyboardApiClient against a JDK HttpServer on an ephemeral local port, where the
 * mutable reply field sets the status, body and headers of the next response. The tests cover how
 * HTTP failures become ApiError values, with UpgradeRequired also passed to onUpgradeRequired; how
 * templates() rejects snapshots whose items, headers and empty reason disagree; and how JSON
 * strings and explicit nulls are read back. Each test swaps reply before calling the client, and
 * stop() shuts the server down.
 */
package ai.prileno.keyboard.core

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class AgentKeyboardApiClientTest {
    private class Reply(val status: Int, val body: String, val headers: Map<String, String> = emptyMap())

    private var reply = Reply(200, "{}")
    /**
     * Port 0 lets the OS pick a free port, read back through server.address.port for the client's
     * base URL; every path goes to one handler that writes the current reply.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val bytes = reply.body.toByteArray()
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            // The body length is sent up front, so the response carries a fixed Content-Length.
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * Collects each UpgradeRequired the client reports, to check it fires for the upgrade reply
     * and for nothing else.
     */
    private val upgrades = mutableListOf<ApiError.UpgradeRequired>()
    private val client = AgentKeyboardApiClient(
        baseUrl = URL("http://127.0.0.1:${server.address.port}"),
        clientBuildMetadata = ClientBuildMetadata("android", "direct", "ai.prileno.keyboard", "1.0.16", 20, "a".repeat(64)),
        onUpgradeRequired = { upgrades += it },
    )
    /**
     * Expiries lie one and two hours ahead of now, so the session is not expired when the tests
     * run.
     */
    private val session = AuthSession(
        "access", "Bearer", Instant.now().plusSeconds(3600), "refresh", Instant.now().plusSeconds(7200), AuthUser("user-1"),
    )

    @After
    fun stop() = server.stop(0)

    /**
     * Sets the reply, calls stats() and returns whatever it throws; fail() ends the test if the
     * call returns, and the trailing throw is unreachable, there only so every path ends without a
     * value.
     */
    private fun failure(status: Int, body: String): Throwable {
        reply = Reply(status, body)
        try {
            client.stats(session)
        } catch (error: Throwable) {
            return error
        }
        fail("expected an error for HTTP $status")
        throw AssertionError()
    }

    @Test
    fun httpErrorsMapToApiErrors() {
        // A 401 maps to AuthenticationRequired carrying the server's message, whatever the error
        // code.
        assertEquals(
            ApiError.AuthenticationRequired(401, "expired"),
            failure(401, """{"error":{"code":"ANY","message":"expired"}}"""),
        )
        val upgrade = failure(
            426,
            """{"error":{"code":"UPGRADE_REQUIRED","message":"update","targetReleaseId":" rel_2 ","targetBuild":0,"configRevision":0}}""",
        )
        // The release id is expected trimmed of its surrounding spaces.
        assertEquals(ApiError.UpgradeRequired(426, "update", "rel_2", null, null, 0), upgrade)
        assertEquals(listOf(upgrade), upgrades)
        // A 426 whose code is not UPGRADE_REQUIRED becomes a plain Server error with a fallback
        // message naming the status and is not reported as an upgrade.
        assertEquals(ApiError.Server(426, "OTHER", "请求失败（HTTP 426）。", null), failure(426, """{"error":{"code":"OTHER"}}"""))
        assertEquals(
            ApiError.Server(402, "INSUFFICIENT_CREDITS", "no credits", false),
            failure(402, """{"error":{"code":"INSUFFICIENT_CREDITS","message":"no credits","retryable":false}}"""),
        )
        // A body that is not JSON still yields Server, with no code and the fallback message.
        assertEquals(ApiError.Server(400, null, "请求失败（HTTP 400）。", null), failure(400, "not json"))
        // Only the single UPGRADE_REQUIRED reply was reported.
        assertEquals(1, upgrades.size)
    }

    @Test
    fun templateSnapshotNeedsHeadersAndAnEmptyReasonOnlyWhenEmpty() {
        val headers = mapOf(
            HelpReplyTemplateResponseHeaders.LAYOUT_NAMESPACE to "keyboard_help_reply",
            HelpReplyTemplateResponseHeaders.SYSTEM_POLICY_EPOCH to "3",
            HelpReplyTemplateResponseHeaders.PREFERENCE_REVISION to "7",
        )
        val empty = """{"schemaVersion":1,"items":[]}"""
        val item = """{"schemaVersion":1,"items":[{"id":"t1","displayName":"Warm","emoji":"🙂",
            "supportsMultipleReplies":true,"supportedReplyCountModes":["single","multiple"]}]}"""
        val userHidden = headers + (HelpReplyTemplateResponseHeaders.EMPTY_REASON to "user_hidden")

        // An empty list is accepted with the user_hidden reason header, and the epoch and revision
        // headers are read as 3 and 7.
        reply = Reply(200, empty, userHidden)
        val snapshot = client.templates(session)
        assertEquals(HelpReplyTemplateEmptyReason.UserHidden, snapshot.emptyReason)
        assertEquals(3L to 7L, snapshot.systemPolicyEpoch to snapshot.preferenceRevision)
        reply = Reply(200, item, headers)
        assertEquals(listOf("t1"), client.templates(session).items.map { it.id })

        // Each must fail with the BadResponse singleton: an empty list without a reason, items
        // with a reason, an unknown reason, a missing layout namespace header and a negative
        // revision.
        listOf(
            Reply(200, empty, headers),
            Reply(200, item, userHidden),
            Reply(200, empty, userHidden + (HelpReplyTemplateResponseHeaders.EMPTY_REASON to "gone")),
            Reply(200, item, headers - HelpReplyTemplateResponseHeaders.LAYOUT_NAMESPACE),
            Reply(200, item, headers + (HelpReplyTemplateResponseHeaders.PREFERENCE_REVISION to "-1")),
        ).forEach {
            reply = it
            val error = runCatching { client.templates(session) }.exceptionOrNull()
            assertSame(ApiError.BadResponse, error)
        }
        assertTrue(upgrades.isEmpty())
    }

    @Test
    fun jsonStringsFromTheServerAreReadAsTheirValues() {
        // An explicit null in a receipt stays null, not the text "null" that matches no event.
        val receipt = ProductAnalyticsBatchResponse.fromJson(
            """{"receipts":[{"index":0,"eventId":null,"status":"rejected","code":null}]}""",
        ).receipts.single()
        assertNull(receipt.eventId)
        assertNull(receipt.code)

        // Upload headers keep their own quotes and backslashes.
        reply = Reply(
            200,
            """{"assetId":"ssa_1","upload":{"url":"http://127.0.0.1/u","requiredHeaders":{
                "Content-Disposition":"inline; filename=\"a.png\"","X-Meta":"a\\b"}}}""",
        )
        // Header values must keep the quotes and the backslash as decoded JSON characters.
        val upload = client.createScreenshotAsset(session, CreateScreenshotAssetRequest("k-1", "k", "image/png", null, 3, 1, 1))
        assertEquals(
            mapOf("Content-Disposition" to "inline; filename=\"a.png\"", "X-Meta" to "a\\b"),
            upload.requiredHeaders,
        )
    }
}
