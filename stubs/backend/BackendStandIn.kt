// Stand-in for the app's backend, which cannot be had here. Not the product's server: a small server on 127.0.0.1
// that answers what core/AgentKeyboardApiClient, HelpReplyWebSocketClient and ScreenshotOpeningWebSocketClient ask,
// computed from the requests and kept in memory for one run. Payments never complete, so nobody becomes plus.
// Start it alone with main(port); the app's clients reach it through the system property that BackendEnvironment reads.
// Beside the app's API, its own paths under /stand-in/ publish a release and tell what it received (the start's commands).
package standin.backend

import ai.prileno.keyboard.core.BackendEnvironment
import ai.prileno.keyboard.core.ClientBuildMetadata
import java.io.Closeable
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** [dailyFreeUnits]: the generations a user without plus gets each day. */
class BackendStandIn(dailyFreeUnits: Int = 5) : Closeable {
    private val server = MockWebServer()
    private val accounts = StandInAccounts(dailyFreeUnits)
    private val templates = StandInTemplates()
    private val generation = StandInGeneration(accounts, templates) { baseUrl.toString().trimEnd('/') }
    private val events = StandInEvents()
    /** One line per request received since the last read of /stand-in/received: method, path, status, batch event types. */
    private val received = ArrayList<String>()

    /** http://127.0.0.1:port, once started. */
    val baseUrl: URL get() = URL("http://127.0.0.1:${server.port}")

    /** Read-only, for tests: the names of the analytics events accepted, and each feedback's attachment size (0: none). */
    val receivedAnalyticsEvents: List<String> get() = synchronized(this) { events.analyticsNames.toList() }
    val receivedFeedbackAttachmentBytes: List<Int> get() = synchronized(this) { events.feedbackAttachmentBytes.toList() }

    /** Starts on 127.0.0.1; port 0 takes a free one (for tests). */
    fun start(port: Int = 0): BackendStandIn {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.dispatcher = Routes()
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    override fun close() = server.shutdown()

    private inner class Routes : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            // MockWebServer keeps every request for inspection; this server never inspects them, so one is dropped per call.
            server.takeRequest(0, TimeUnit.MILLISECONDS)
            val carried = carriedEvents(request)
            val response = try {
                synchronized(this@BackendStandIn) { route(request) }
            } catch (failure: StandInFailure) {
                reply(failure.status, failure.body())
            } catch (error: Exception) {
                reply(500, StandInFailure(500, "INTERNAL", "服务暂时不可用。", retryable = true).body())
            }
            val path = request.requestUrl?.encodedPath.orEmpty()
            if (!path.startsWith("/$OWN/")) synchronized(this@BackendStandIn) {
                received += "${request.method} $path ${response.status.split(' ')[1]}" + carried?.joinToString(", ", ": ").orEmpty()
            }
            return response
        }
    }

    /** The event types of an adoption or analytics batch (read before the handler takes the body); null for other requests. */
    private fun carriedEvents(request: RecordedRequest): List<String>? {
        if (request.requestUrl?.encodedPath !in BATCHES) return null
        val batch = runCatching { parseObject(request.body.clone().readUtf8())["events"] as JsonArray }.getOrNull() ?: return null
        return batch.map { event -> event.obj()?.let { it["envelope"]?.obj()?.str("eventName") ?: it.str("name") } ?: "?" }
    }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: fail(400, "INVALID_REQUEST", "no URL")
        val segments = url.pathSegments
        val method = request.method
        fun at(verb: String, pattern: String): List<String>? {
            val parts = pattern.split('/')
            if (verb != method || parts.size != segments.size) return null
            if (parts.indices.any { parts[it] != "*" && parts[it] != segments[it] }) return null
            return parts.indices.filter { parts[it] == "*" }.map { segments[it] }
        }
        fun user() = accounts.authorize(request.getHeader("Authorization"))
        fun body() = parseObject(request.body.readUtf8())
        fun ok(json: JsonObject) = reply(200, json.toString())

        at("POST", "$OWN/releases")?.let { return ok(events.publish(body(), baseUrl.toString())) }
        at("GET", "$OWN/received")?.let {
            return MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody(received.joinToString("") { "$it\n" })
                .also { received.clear() }
        }
        at("GET", "downloads/*")?.let { (name) ->
            val release = events.release?.takeIf { name == "${it.id}.apk" } ?: fail(404, "NOT_FOUND", "安装包不存在。")
            return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(release.apk))
        }
        // The build metadata names the client's build; while a release is forced, older builds get 426 but for app updates.
        request.getHeader(ClientBuildMetadata.HEADER_APP_BUILD)?.toLongOrNull()?.let { build ->
            events.newestClientBuild = maxOf(events.newestClientBuild, build)
            if (segments.first() == "v1" && segments.getOrNull(1) != "app-updates") events.requireCurrent(build)
        }
        at("POST", "v1/auth/phone/code")?.let { return ok(accounts.requestCode(body())) }
        at("POST", "v1/auth/phone/verify")?.let { return ok(accounts.verifyCode(body())) }
        at("POST", "v1/auth/session/refresh")?.let { return ok(accounts.refresh(body())) }
        at("GET", "v1/keyboard/templates")?.let {
            val (json, headers) = templates.keyboardTemplates(user())
            return ok(json).apply { headers.forEach { (name, value) -> setHeader(name, value) } }
        }
        at("GET", "v1/me/templates/layout")?.let { return ok(templates.layout(user())) }
        at("PUT", "v1/me/templates/layout")?.let { return ok(templates.mutate(user(), body(), reset = false)) }
        at("DELETE", "v1/me/templates/layout")?.let { return ok(templates.mutate(user(), body(), reset = true)) }
        at("GET", "v1/me/credits")?.let { return ok(accounts.credits(user())) }
        at("GET", "v1/me/stats")?.let { return ok(generation.stats(user())) }
        at("GET", "v1/billing/products")?.let { return ok(accounts.products(user(), url.queryParameter("schemaVersion"))) }
        at("POST", "v1/billing/orders")?.let { return ok(accounts.createOrder(user(), body())) }
        at("POST", "v1/billing/orders/*/alipay/app-payments")?.let { (id) -> return ok(accounts.createPayment(user(), id, body())) }
        at("POST", "v1/billing/payments/*/alipay/client-results")?.let { (id) -> return ok(accounts.recordClientResult(user(), id, body())) }
        at("GET", "v1/client-config")?.let { return ok(events.clientConfig()) }
        at("POST", "v1/help-reply-assets")?.let { return ok(generation.createAsset(user(), body(), StandInGeneration.HELP)) }
        at("POST", "v1/help-reply-assets/*/complete")?.let { (id) ->
            return ok(generation.completeAsset(user(), id, StandInGeneration.HELP, body()))
        }
        at("POST", "v1/screenshot-assets")?.let { return ok(generation.createAsset(user(), body(), StandInGeneration.SCREENSHOT)) }
        at("POST", "v1/screenshot-assets/*/complete")?.let { (id) ->
            return ok(generation.completeAsset(user(), id, StandInGeneration.SCREENSHOT, body()))
        }
        at("PUT", "uploads/*")?.let { (id) ->
            val etag = generation.upload(id, url.queryParameter("token"), request.getHeader("Content-Type"), request.body.readByteArray())
            return MockResponse().setResponseCode(200).setHeader("ETag", "\"$etag\"")
        }
        at("POST", "v1/help-replies/*/outcome")?.let { (id) -> return ok(generation.outcome(user(), id, body())) }
        at("POST", "v1/screenshot-opening-generations/*/outcomes")?.let { (id) -> return ok(generation.outcome(user(), id, body())) }
        at("POST", "v1/me/adoption/events")?.let { return ok(events.adoption(user(), body())) }
        at("POST", "v1/me/analytics/events")?.let { return ok(events.analytics(user(), body())) }
        at("POST", "v1/app-updates/check")?.let { return ok(events.checkUpdate(body())) }
        at("POST", "v1/app-updates/events")?.let { return ok(events.updateEvent(body())) }
        at("POST", "v1/support/feedback")?.let {
            // Signed-in feedback must carry a valid session; anonymous feedback is taken too.
            request.getHeader("Authorization")?.let { accounts.authorize(it) }
            return ok(feedback(request))
        }
        at("GET", "v1/help-replies")?.let {
            val user = user()
            return upgrade(request) { start -> generation.helpReply(user, start) }
        }
        at("GET", "v1/screenshot-assets/*/opening-lines")?.let { (assetId) ->
            val user = user()
            return upgrade(request) { start -> generation.openingLines(user, assetId, start) }
        }
        fail(404, "NOT_FOUND", "接口不存在：$method ${url.encodedPath}")
    }

    private fun feedback(request: RecordedRequest): JsonObject {
        val contentType = request.getHeader("Content-Type").orEmpty()
        if (!contentType.startsWith("multipart/form-data")) return events.feedback(parseObject(request.body.readUtf8()), null)
        val boundary = contentType.substringAfter("boundary=", "").trim('"').ifEmpty { fail(400, "INVALID_REQUEST", "boundary is missing.") }
        var payload: JsonObject? = null
        var attachment: Int? = null
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                when (Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)) {
                    "feedback" -> payload = parseObject(part.body.readUtf8())
                    "diagnostics" -> attachment = part.body.readByteArray().size
                }
            }
        }
        return events.feedback(payload ?: fail(400, "INVALID_REQUEST", "the feedback part is missing."), attachment)
    }

    /** Upgrades to a WebSocket that answers the client's one start frame with the frames [answer] computes. */
    private fun upgrade(request: RecordedRequest, answer: (JsonObject) -> List<JsonObject>): MockResponse {
        if (!request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) fail(400, "INVALID_REQUEST", "WebSocket upgrade expected.")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            private var started = false

            override fun onMessage(webSocket: WebSocket, text: String) {
                val frames = synchronized(this@BackendStandIn) {
                    if (started) return
                    started = true
                    answer(runCatching { parseObject(text) }.getOrDefault(JsonObject(emptyMap())))
                }
                frames.forEach { webSocket.send(it.toString()) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = Unit
        })
    }

    private fun reply(status: Int, body: String) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body)

    private companion object {
        /** The first path segment of the stand-in's own paths, which are not recorded. */
        const val OWN = "stand-in"
        val BATCHES = setOf("/v1/me/adoption/events", "/v1/me/analytics/events")
    }
}

/** Starts the stand-in alone: `main(port)`, 8787 when no port is given; runs until the process is stopped. */
fun main(args: Array<String>) {
    val standIn = BackendStandIn().start(args.firstOrNull()?.toInt() ?: 8787)
    Runtime.getRuntime().addShutdownHook(Thread(standIn::close))
    println("Backend stand-in on ${standIn.baseUrl}; the app's clients reach it with -D${BackendEnvironment.BASE_URL_PROPERTY}=${standIn.baseUrl}")
    CountDownLatch(1).await()
}
