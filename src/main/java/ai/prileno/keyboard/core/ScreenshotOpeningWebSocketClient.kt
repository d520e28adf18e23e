/*
 * Opens an authenticated WebSocket for the opening lines of one screenshot asset, sends the start
 * frame once the socket opens, and relays parsed frames, failures and closure to a
 * ScreenshotOpeningStreamListener. A WebSocketDiagnosticLifecycle created for each call is told
 * about every step: the open, the result of sending the start frame, parsed frames, failures and
 * the close. Failed HTTP responses are mapped to ApiError values, and an upgrade-required error
 * also reaches the onUpgradeRequired callback before the listener sees it.
 */
package ai.prileno.keyboard.core

import java.net.URL
import java.net.URLEncoder

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class ScreenshotOpeningWebSocketClient(
    private val baseUrl: URL,
    private val clientBuildMetadata: ClientBuildMetadata,
    private val okHttpClient: OkHttpClient = OkHttpClient(),
    private val onUpgradeRequired: (ApiError.UpgradeRequired) -> Unit = {},
    private val diagnosticObserver: WebSocketDiagnosticObserver = WebSocketDiagnosticObserver.None,
) {
    // Returns at once with the socket wrapped in DiagnosticWebSocket; frames and failures arrive
    // later through OkHttp's asynchronous callbacks.
    fun start(
        session: AuthSession,
        assetId: String,
        startFrame: ScreenshotOpeningStartFrame,
        listener: ScreenshotOpeningStreamListener,
    ): WebSocket {
        val diagnostics = WebSocketDiagnosticLifecycle(
            flow = WebSocketDiagnosticFlow.ScreenshotOpening,
            idempotencyKey = startFrame.idempotencyKey,
            clientSessionId = startFrame.clientSessionId,
            observer = diagnosticObserver,
        )
        // Anything thrown while building the request or opening the socket is recorded as a
        // diagnostic failure and then rethrown, so the caller still sees it.
        return try {
            val request = Request.Builder()
                .url(webSocketUrl("/v1/screenshot-assets/${assetId.urlEncode()}/opening-lines"))
                .header("Authorization", session.authorizationHeader)
                .apply { clientBuildMetadata.applyTo(this) }
                .build()

            val socket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    diagnostics.socketOpened()
                    // The start frame goes out only after the handshake succeeds; send returns
                    // false when the frame cannot be queued, and that result is what diagnostics
                    // records.
                    diagnostics.startFrameSent(webSocket.send(startFrame.toJsonString()))
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // A frame that fails to parse is reported to the listener as a failure, but
                    // the socket is not closed, so later frames are still delivered.
                    runCatching {
                        ScreenshotOpeningFrameParser.parse(text)
                    }.onSuccess { frame ->
                        diagnostics.observe(frame)
                        listener.onFrame(frame)
                    }.onFailure { error ->
                        diagnostics.failed(error.javaClass.name, "FRAME_PARSE_FAILED")
                        listener.onFailure(error)
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // When a response exists, such as a rejected handshake, its status and body
                    // are mapped to an ApiError; otherwise the transport exception is passed on
                    // unchanged.
                    val error = screenshotWebSocketFailure(t, response)
                    diagnostics.failed(error.toWebSocketDiagnosticFailure())
                    // The upgrade callback runs before the listener hears of the failure.
                    if (error is ApiError.UpgradeRequired) {
                        onUpgradeRequired(error)
                    }
                    listener.onFailure(error)
                }

                // onClosing is not overridden, so the listener is told only once the close
                // handshake has completed.
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    diagnostics.closed(code)
                    listener.onClosed()
                }
            })
            DiagnosticWebSocket(socket, diagnostics)
        } catch (error: Throwable) {
            diagnostics.failed(error.toWebSocketDiagnosticFailure())
            throw error
        }
    }

    private fun webSocketUrl(path: String): String {
        val scheme = when (baseUrl.protocol.lowercase()) {
            "https" -> "wss"
            else -> "ws"
        }
        return URL(baseUrl, path).toString().replaceFirst(baseUrl.protocol, scheme)
    }
}

/**
 * Maps each parsed frame to its diagnostic type and reports it to firstParsedFrame, then records
 * Final as completion and Error as a server-side failure with its code and retryable flag; Error
 * frames carry no generation id.
 */
private fun WebSocketDiagnosticLifecycle.observe(frame: ScreenshotOpeningFrame) {
    val diagnosticsFrame = when (frame) {
        is ScreenshotOpeningFrame.Started -> WebSocketDiagnosticFrameType.Started
        is ScreenshotOpeningFrame.Delta -> WebSocketDiagnosticFrameType.Delta
        is ScreenshotOpeningFrame.Candidates -> WebSocketDiagnosticFrameType.Candidates
        is ScreenshotOpeningFrame.Final -> WebSocketDiagnosticFrameType.Final
        is ScreenshotOpeningFrame.Error -> WebSocketDiagnosticFrameType.Error
    }
    firstParsedFrame(
        frameType = diagnosticsFrame,
        generationId = when (frame) {
            is ScreenshotOpeningFrame.Started -> frame.generationId
            is ScreenshotOpeningFrame.Delta -> frame.generationId
            is ScreenshotOpeningFrame.Candidates -> frame.generationId
            is ScreenshotOpeningFrame.Final -> frame.generationId
            is ScreenshotOpeningFrame.Error -> null
        },
    )
    when (frame) {
        is ScreenshotOpeningFrame.Final -> completed(
            frameType = diagnosticsFrame,
            generationId = frame.generationId,
        )
        is ScreenshotOpeningFrame.Error -> failed(
            errorClass = "server_frame",
            errorCode = frame.code,
            frameType = diagnosticsFrame,
            retryable = frame.retryable,
        )
        is ScreenshotOpeningFrame.Started,
        is ScreenshotOpeningFrame.Delta,
        is ScreenshotOpeningFrame.Candidates,
        -> Unit
    }
}

private fun screenshotWebSocketFailure(cause: Throwable, response: Response?): Throwable {
    if (response == null) return cause
    // If reading the body throws, an empty body is used, so the status code alone still drives the
    // mapping.
    val rawError = runCatching { response.body?.string().orEmpty() }.getOrDefault("")
    return ApiErrorMapper.fromHttp(statusCode = response.code, body = rawError)
}

/**
 * Form-style encoding turns a slash into %2F, so an asset id stays within a single path segment.
 */
internal fun String.urlEncode(): String {
    return URLEncoder.encode(this, Charsets.UTF_8.name())
}
