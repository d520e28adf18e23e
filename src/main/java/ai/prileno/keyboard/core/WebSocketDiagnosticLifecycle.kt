/*
 * Turns the calls made during one WebSocket request into WebSocketDiagnosticEvent values sent to
 * an observer. Construction emits RequestStarted. socketOpened and startFrameSent each emit at
 * most once. firstParsedFrame emits only for the first frame but records server ids from every
 * frame. completed, failed, closed and cancelled are terminal, and only the first of them is
 * emitted. Each method updates the shared flags and timestamps and builds its event inside
 * synchronized(this), then notifies the observer after releasing the lock.
 */
package ai.prileno.keyboard.core

import kotlin.ranges.coerceAtLeast

/**
 * Thread-safe and monotonic-reference-owning lifecycle reducer.
 *
 * Phase order is enforced defensively. A caller cannot open a socket, observe a
 * frame, and complete an operation after an earlier terminal; the first terminal
 * is authoritative and later events are ignored.
 */
class WebSocketDiagnosticLifecycle(
    private val flow: WebSocketDiagnosticFlow,
    private val idempotencyKey: String,
    private val clientSessionId: String? = null,
    private val observer: WebSocketDiagnosticObserver,
    private val clock: WebSocketMonotonicClock = object : WebSocketMonotonicClock {
        /**
         * The default clock divides System.nanoTime by 1_000_000, so a reading of 5_000_000_000 ns
         * becomes 5000 ms; only differences between readings are ever used.
         */
        override fun elapsedRealtimeMs(): Long = System.nanoTime() / WebSocketDiagnosticLifecycle.NANOS_PER_MILLISECOND
    },
) {
    // Read once at construction; connectMs, firstFrameMs and totalMs are each measured from this
    // value.
    private val startedAtMs = clock.elapsedRealtimeMs()
    private var openedAtMs: Long? = null
    private var firstFrameAtMs: Long? = null
    private var attemptId: String? = null
    private var generationId: String? = null
    private var openedEmitted = false
    private var startFrameEmitted = false
    // Set by the first terminal call or by a rejected start frame; after that every public method
    // returns before emitting anything.
    private var terminalEmitted = false

    init {
        // Must stay below the field declarations, because event() reads startedAtMs and the id
        // fields. It runs without the lock, before any other method can be called on this
        // instance.
        emit(event(WebSocketDiagnosticPhase.RequestStarted, WebSocketDiagnosticStatus.Started))
    }

    // State changes happen under the lock; the observer is notified outside it.
    fun socketOpened() {
        val pending = synchronized(this) {
            // synchronized is inline, so this return leaves socketOpened itself and nothing is
            // emitted.
            if (terminalEmitted || openedEmitted) return
            openedEmitted = true
            val now = clock.elapsedRealtimeMs()
            openedAtMs = now
            event(
                phase = WebSocketDiagnosticPhase.SocketOpened,
                status = WebSocketDiagnosticStatus.Connected,
                nowMs = now,
            )
        }
        emit(pending)
    }

    fun startFrameSent(accepted: Boolean) {
        val pending = synchronized(this) {
            if (terminalEmitted || startFrameEmitted) return
            startFrameEmitted = true
            val now = clock.elapsedRealtimeMs()
            // A list is built because a rejected start frame yields two events,
            // StartFrameSent/Rejected followed by Failed.
            buildList {
                add(
                    event(
                        phase = WebSocketDiagnosticPhase.StartFrameSent,
                        status = if (accepted) {
                            WebSocketDiagnosticStatus.Accepted
                        } else {
                            WebSocketDiagnosticStatus.Rejected
                        },
                        nowMs = now,
                    ),
                )
                if (!accepted) {
                    // A rejected start frame ends the lifecycle, so later completed, failed or
                    // closed calls are ignored.
                    terminalEmitted = true
                    add(
                        event(
                            phase = WebSocketDiagnosticPhase.Failed,
                            status = WebSocketDiagnosticStatus.Failed,
                            nowMs = now,
                            errorClass = "websocket_send",
                            errorCode = "START_FRAME_REJECTED",
                        ),
                    )
                }
            }
        }
        // Events go out in list order and outside the lock, so the observer sees Rejected before
        // Failed.
        for (event in pending) {
            emit(event)
        }
    }

    fun firstParsedFrame(
        frameType: WebSocketDiagnosticFrameType,
        attemptId: String? = null,
        generationId: String? = null,
    ) {
        val pending = synchronized(this) {
            if (terminalEmitted) return
            // The ids are recorded before the first-frame check, so later frames can still update
            // the ids carried by the terminal event even though they emit nothing.
            rememberServerCorrelation(attemptId, generationId)
            if (firstFrameAtMs != null) return
            val now = clock.elapsedRealtimeMs()
            firstFrameAtMs = now
            event(
                phase = WebSocketDiagnosticPhase.FirstFrameReceived,
                status = WebSocketDiagnosticStatus.Receiving,
                frameType = frameType,
                nowMs = now,
            )
        }
        emit(pending)
    }

    fun completed(
        frameType: WebSocketDiagnosticFrameType,
        attemptId: String? = null,
        generationId: String? = null,
    ) {
        val pending = synchronized(this) {
            if (terminalEmitted) return
            rememberServerCorrelation(attemptId, generationId)
            // Ends the lifecycle; completed does not need socketOpened or a first frame to have
            // been reported, and connectMs or firstFrameMs is null if they were not.
            terminalEmitted = true
            event(
                phase = WebSocketDiagnosticPhase.Completed,
                status = WebSocketDiagnosticStatus.Succeeded,
                frameType = frameType,
                nowMs = clock.elapsedRealtimeMs(),
            )
        }
        emit(pending)
    }

    fun failed(
        errorClass: String,
        errorCode: String,
        httpStatus: Int? = null,
        retryable: Boolean? = null,
        attemptId: String? = null,
        generationId: String? = null,
        frameType: WebSocketDiagnosticFrameType? = null,
    ) {
        val pending = synchronized(this) {
            if (terminalEmitted) return
            rememberServerCorrelation(attemptId, generationId)
            terminalEmitted = true
            event(
                phase = WebSocketDiagnosticPhase.Failed,
                status = WebSocketDiagnosticStatus.Failed,
                frameType = frameType,
                nowMs = clock.elapsedRealtimeMs(),
                httpStatus = httpStatus,
                errorClass = errorClass,
                errorCode = errorCode,
                retryable = retryable,
            )
        }
        emit(pending)
    }

    // This overload passes no ids or frame type, so the event keeps the ids already remembered and
    // has a null frameType.
    fun failed(failure: WebSocketDiagnosticFailure) {
        failed(
            errorClass = failure.errorClass,
            errorCode = failure.errorCode,
            httpStatus = failure.httpStatus,
            retryable = failure.retryable,
        )
    }

    /** Terminal close; ignored once another terminal event has been emitted. */
    fun closed(code: Int) {
        val pending = synchronized(this) {
            // A close that comes after completed or failed is dropped, so its closeCode is never
            // reported.
            if (terminalEmitted) return
            terminalEmitted = true
            event(
                phase = WebSocketDiagnosticPhase.Closed,
                status = WebSocketDiagnosticStatus.Closed,
                nowMs = clock.elapsedRealtimeMs(),
                closeCode = code,
            )
        }
        emit(pending)
    }

    fun cancelled(closeCode: Int? = null) {
        val pending = synchronized(this) {
            if (terminalEmitted) return
            terminalEmitted = true
            event(
                phase = WebSocketDiagnosticPhase.Cancelled,
                status = WebSocketDiagnosticStatus.Cancelled,
                nowMs = clock.elapsedRealtimeMs(),
                closeCode = closeCode,
            )
        }
        emit(pending)
    }

    // Null or blank values never overwrite an id that is already stored, so the last non-blank
    // value wins.
    private fun rememberServerCorrelation(attemptId: String?, generationId: String?) {
        if (!attemptId.isNullOrBlank()) this.attemptId = attemptId
        if (!generationId.isNullOrBlank()) this.generationId = generationId
    }

    // Builds a snapshot of the current fields and must be called while holding the lock (init
    // being the exception). totalMs is set only for terminal phases; with a start of 1000 and a
    // failure at 1450, totalMs is 450.
    private fun event(
        phase: WebSocketDiagnosticPhase,
        status: WebSocketDiagnosticStatus,
        frameType: WebSocketDiagnosticFrameType? = null,
        nowMs: Long? = null,
        closeCode: Int? = null,
        httpStatus: Int? = null,
        errorClass: String? = null,
        errorCode: String? = null,
        retryable: Boolean? = null,
    ): WebSocketDiagnosticEvent = WebSocketDiagnosticEvent(
        flow = flow,
        phase = phase,
        status = status,
        idempotencyKey = idempotencyKey,
        clientSessionId = clientSessionId,
        attemptId = attemptId,
        generationId = generationId,
        frameType = frameType,
        connectMs = openedAtMs?.let { elapsed(startedAtMs, it) },
        firstFrameMs = firstFrameAtMs?.let { elapsed(startedAtMs, it) },
        totalMs = nowMs?.takeIf {
            // Only terminal phases carry totalMs; StartFrameSent passes a time but gets
            // null here.
            phase == WebSocketDiagnosticPhase.Completed ||
                phase == WebSocketDiagnosticPhase.Failed ||
                phase == WebSocketDiagnosticPhase.Cancelled ||
                phase == WebSocketDiagnosticPhase.Closed
        }?.let { elapsed(startedAtMs, it) },
        closeCode = closeCode,
        httpStatus = httpStatus,
        errorClass = errorClass,
        errorCode = errorCode?.let(::normalizeErrorCode),
        retryable = retryable,
    )

    // runCatching catches anything the observer throws, so a failing observer cannot break the
    // caller or the lifecycle, and the exception is discarded.
    private fun emit(event: WebSocketDiagnosticEvent) {
        runCatching { observer.onEvent(event) }
    }

    // Clamps negative spans to zero: if a custom clock gives start 1000 and end 990, the result is
    // 0.
    private fun elapsed(startMs: Long, endMs: Long): Long = (endMs - startMs).coerceAtLeast(0L)

    private fun normalizeErrorCode(value: String): String {
        // "START_FRAME_REJECTED" is kept unchanged; "403 denied" starts with a digit and contains
        // a space, so it becomes UNRECOGNIZED_ERROR, as does any code longer than 96 characters.
        return if (ERROR_CODE_PATTERN.matches(value)) value else "UNRECOGNIZED_ERROR"
    }

    private companion object {
        const val NANOS_PER_MILLISECOND = 1_000_000L
        /**
         * Allows one letter followed by up to 95 letters, digits, or the characters _ . : and -,
         * so at most 96 characters in all.
         */
        val ERROR_CODE_PATTERN = Regex("^[A-Za-z][A-Za-z0-9_.:-]{0,95}$")
    }
}
