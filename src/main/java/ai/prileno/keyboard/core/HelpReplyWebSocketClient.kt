/*
 * Opens an authenticated WebSocket to the help-replies endpoint, sends the start frame once the
 * socket opens, and relays parsed server frames, failures and closure to a
 * HelpReplyStreamListener. Each call to start creates its own WebSocketDiagnosticLifecycle, which
 * records each stage: open, the start-frame send result, parsed frames, parse failures, transport
 * failures and close. Handshake failures that come with an HTTP response are mapped to ApiError
 * through ApiErrorMapper. An UpgradeRequired error also triggers the onUpgradeRequired callback.
 */
package ai.prileno.keyboard.core

import java.net.URL
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class HelpReplyWebSocketClient(
    private val baseUrl: URL,
    private val clientBuildMetadata: ClientBuildMetadata,
    private val okHttpClient: OkHttpClient = OkHttpClient(),
    internal val onUpgradeRequired: (ApiError.UpgradeRequired) -> Unit = {},
    private val diagnosticObserver: WebSocketDiagnosticObserver = WebSocketDiagnosticObserver.None,
) {
    // The returned value is a DiagnosticWebSocket built from OkHttp's socket and this call's
    // diagnostics, not the raw socket.
    fun start(
        session: AuthSession,
        startFrame: HelpReplyStartFrame,
        listener: HelpReplyStreamListener,
    ): WebSocket {
        val diagnostics =
            WebSocketDiagnosticLifecycle(
                flow = WebSocketDiagnosticFlow.HelpReply,
                idempotencyKey = startFrame.idempotencyKey,
                observer = diagnosticObserver,
            )
        try {
            val request =
                Request.Builder()
                    .url(webSocketUrl("/v1/help-replies"))
                    .header("Authorization", session.authorizationHeader)
                    .apply { clientBuildMetadata.applyTo(this) }
                    .build()
            val socket = okHttpClient.newWebSocket(
                request,
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        diagnostics.socketOpened()
                        // The start frame goes out only after the handshake succeeds; OkHttp's
                        // send returns false when it will not enqueue the message, and that
                        // Boolean is recorded.
                        diagnostics.startFrameSent(webSocket.send(startFrame.toJson()))
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // A frame that fails to parse is reported as FRAME_PARSE_FAILED and passed
                        // to listener.onFailure, but the socket is not closed here, so later
                        // messages are still parsed.
                        runCatching { HelpReplyFrameParser.parse(text) }
                            .onSuccess { frame ->
                                diagnostics.observe(frame)
                                listener.onFrame(frame)
                            }
                            .onFailure { error ->
                                diagnostics.failed(
                                    errorClass = error::class.java.name,
                                    errorCode = "FRAME_PARSE_FAILED",
                                )
                                listener.onFailure(error)
                            }
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        val error = webSocketFailure(t, response)
                        diagnostics.failed(error.toWebSocketDiagnosticFailure())
                        // The upgrade callback runs before listener.onFailure, so it sees the
                        // error first.
                        if (error is ApiError.UpgradeRequired) {
                            onUpgradeRequired(error)
                        }
                        listener.onFailure(error)
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        diagnostics.closed(code)
                        listener.onClosed()
                    }
                },
            )
            return DiagnosticWebSocket(socket, diagnostics)
        } catch (error: Throwable) {
            diagnostics.failed(error.toWebSocketDiagnosticFailure())
            throw error
        }
    }

    // Resolves the path against the base URL and swaps http(s) for ws(s).
    private fun webSocketUrl(path: String): String {
        val scheme = if (baseUrl.protocol.lowercase(Locale.ROOT) == "https") "wss" else "ws"
        return URL(baseUrl, path).toString().replaceFirst(baseUrl.protocol, scheme)
    }
}

/**
 * Every parsed frame is reported through firstParsedFrame, with an attempt id for Ready, Final and
 * Error and null for Delta. A Final frame marks the lifecycle completed, and an Error frame
 * records a failure carrying the server's code and retryable flag.
 */
private fun WebSocketDiagnosticLifecycle.observe(frame: HelpReplyServerFrame) {
    val frameType =
        when (frame) {
            is HelpReplyServerFrame.Ready -> WebSocketDiagnosticFrameType.Ready
            is HelpReplyServerFrame.Delta -> WebSocketDiagnosticFrameType.Delta
            is HelpReplyServerFrame.Final -> WebSocketDiagnosticFrameType.Final
            is HelpReplyServerFrame.Error -> WebSocketDiagnosticFrameType.Error
        }
    val correlationId =
        when (frame) {
            is HelpReplyServerFrame.Ready -> frame.attemptId
            is HelpReplyServerFrame.Final -> frame.attemptId
            is HelpReplyServerFrame.Error -> frame.attemptId
            is HelpReplyServerFrame.Delta -> null
        }
    firstParsedFrame(frameType = frameType, attemptId = correlationId)
    when (frame) {
        is HelpReplyServerFrame.Final -> completed(
            frameType = frameType,
            attemptId = frame.attemptId,
        )
        is HelpReplyServerFrame.Error -> failed(
            errorClass = "server_frame",
            errorCode = frame.code,
            retryable = frame.retryable,
            attemptId = frame.attemptId,
            frameType = frameType,
        )
        is HelpReplyServerFrame.Ready,
        is HelpReplyServerFrame.Delta,
        -> Unit
    }
}

/**
 * Without a response the original throwable is passed through. With one, the body is read and
 * mapped by status code, and if reading the body fails, an empty string is mapped instead.
 */
private fun webSocketFailure(cause: Throwable, response: Response?): Throwable {
    if (response == null) {
        return cause
    }
    val body = runCatching { response.body?.string().orEmpty() }.getOrDefault("")
    return ApiErrorMapper.fromHttp(response.code, body)
}
