/*
 * Runs adoption capture work one task at a time on an executor. Callers add tasks to a queue under
 * a lock, and a single drain loop pulls them in FIFO order while marking its thread as executing
 * on the lane. When bootstrap is required, its task must be the first one queued, and its outcome
 * gates later prepare and settlement work. Result-bearing tasks post their outcome through the
 * main poster at most once, whether they ran, were rejected at start, or were dropped because the
 * executor refused work. Closing stops admission but still drains what was already queued.
 */
package ai.prileno.keyboard.app.adoption

import java.util.ArrayDeque
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * A serial lane for adoption capture work.
 *
 * Lane closure, bootstrap failure, owner retirement and the start deadline are
 * re-checked when a prepare task starts, because they may change while the task
 * waits in the queue. Each result task delivers at most once.
 */
internal class AdoptionCaptureLane(
    private val captureExecutor: Executor,
    private val postToMain: AdoptionCaptureMainPoster,
    private val nowUptimeMs: () -> Long,
    private val closeExecutor: () -> Unit = {},
    private val awaitExecutor: (timeoutMs: Long) -> Boolean = { true },
    private val requiresBootstrap: Boolean = false,
) : AutoCloseable {
    // Compared by reference in requireOwner, so an owner minted by another lane is refused.
    private val identity = Any()
    // Both counters start at 0, so the first owner and attempt ids are 1.
    private val nextOwnerId = AtomicLong(0L)
    private val nextAttemptId = AtomicLong(0L)
    // Guards queue and drainScheduled, and serialises the transitions of closed and
    // bootstrapState.
    private val queueLock = Any()
    private val queue = ArrayDeque<LaneTask>()
    @Volatile
    private var bootstrapState = if (requiresBootstrap) {
        BootstrapState.Awaiting
    } else {
        BootstrapState.Ready
    }
    // True from the moment a drain is submitted until drainQueue finds the queue empty, so at most
    // one drain runs at a time; this keeps the lane serial even on a multi-threaded executor.
    private var drainScheduled = false
    @Volatile
    private var closed = false
    // Holds true only for the duration of task.run on the draining thread; other threads read
    // null.
    private val executingTask = ThreadLocal<Boolean>()

    // Only when bootstrap is required can the Awaiting check fail; a lane built without it starts
    // Ready.
    fun openOwner(): AdoptionCaptureOwner = synchronized(queueLock) {
        check(!closed) { "Adoption capture lane is closed" }
        check(bootstrapState != BootstrapState.Awaiting) {
            "Adoption capture lane bootstrap has not been enqueued"
        }
        AdoptionCaptureOwner(nextPositive(nextOwnerId), identity)
    }

    fun bootstrap(operation: () -> Unit, onComplete: (Boolean) -> Unit) {
        synchronized(queueLock) {
            check(!closed) { "Adoption capture lane is closed" }
            check(bootstrapState == BootstrapState.Awaiting) {
                "Adoption capture lane bootstrap must be enqueued exactly once"
            }
            // Because the queue is empty and no drain is pending, drainScheduled can be set here
            // and scheduleDrain called directly, without going through enqueue.
            check(queue.isEmpty() && !drainScheduled) {
                "Adoption bootstrap must be the first capture-lane task"
            }
            bootstrapState = BootstrapState.Enqueued
            queue.addLast(BootstrapTask(operation, onComplete))
            drainScheduled = true
        }
        scheduleDrain()
    }

    /** Throws unless the current thread is executing a task owned by this lane. */
    fun checkExecutingOnLane() {
        check(executingTask.get() == true) {
            "Adoption runtime accessed outside capture lane"
        }
    }

    /**
     * Runs [operation] once on the lane and posts its outcome, tagged with
     * [fence], to the main thread.
     */
    fun <Fence : Any, Result> prepareOnce(
        owner: AdoptionCaptureOwner,
        fence: Fence,
        startDeadlineUptimeMs: Long,
        operation: () -> Result,
        deliverOnMain: (AdoptionLaneDelivery<Fence, Result>) -> Unit,
    ): AdoptionCaptureAttempt {
        // At start the deadline is compared with nowUptimeMs(): for a deadline of 1000, a task
        // starting at 1000 runs and one starting at 1001 is rejected.
        require(startDeadlineUptimeMs >= 0) { "capture start deadline must not be negative" }
        requireOwner(owner)
        // The attempt id is taken before admission, so it is also returned when the task is
        // rejected at once.
        val attemptId = AdoptionCaptureAttempt(nextPositive(nextAttemptId))
        val task = PrepareTask(owner, fence, startDeadlineUptimeMs, operation, deliverOnMain)
        // When the lane is already closed, the rejection is posted from the caller's thread rather
        // than from the lane.
        if (!enqueue(task)) task.reject(AdoptionLaneUnavailableReason.LaneClosedBeforeStart)
        return attemptId
    }

    /** Best-effort settlement; failures are ignored. Running work is never interrupted. */
    fun settle(owner: AdoptionCaptureOwner, operation: () -> Unit) {
        requireOwner(owner)
        // The enqueue result is ignored; after closure the task is simply not queued.
        enqueue(SettlementTask(operation))
    }

    fun <Fence : Any, Result> settleOnce(
        owner: AdoptionCaptureOwner,
        fence: Fence,
        operation: () -> Result,
        deliverOnMain: (AdoptionLaneDelivery<Fence, Result>) -> Unit,
    ): AdoptionCaptureAttempt {
        requireOwner(owner)
        val attemptId = AdoptionCaptureAttempt(nextPositive(nextAttemptId))
        // Unlike prepareOnce, this task checks neither retirement nor a deadline, and it still
        // runs when the lane closes after it was queued.
        val task = SettlementResultTask(fence, operation, deliverOnMain)
        if (!enqueue(task)) task.reject(AdoptionLaneUnavailableReason.LaneClosedBeforeStart)
        return attemptId
    }

    fun retire(owner: AdoptionCaptureOwner) {
        requireOwner(owner)
        // Only prepare tasks that have not yet started see the flag; a running operation finishes
        // and delivers.
        owner.retired.set(true)
    }

    override fun close() {
        // The closed flag flips once under the lock, so a second close returns without touching
        // the executor.
        val shouldClose = synchronized(queueLock) {
            if (closed) false else {
                closed = true
                true
            }
        }
        if (!shouldClose) return
        // Queued tasks still run after closure: prepare tasks reject with LaneClosedBeforeStart,
        // plain settlements skip their operation, and a pending bootstrap reports failure.
        ensureDrainScheduled()
        // Called after the drain is submitted so that work already handed to an ExecutorService is
        // kept by its shutdown.
        closeExecutor()
    }

    /**
     * Closes future admission and waits at most [timeoutMs] for work already
     * admitted or running. False may mean shutdown timed out, was requested from
     * a lane task, or was interrupted while waiting.
     */
    fun closeAndAwait(timeoutMs: Long): Boolean {
        require(timeoutMs >= 0) { "capture close timeout must not be negative" }
        close()
        // A lane task waiting for its own executor to terminate would wait on itself.
        if (executingTask.get() == true) return false
        return try {
            awaitExecutor(timeoutMs)
        } catch (_: InterruptedException) {
            // Preserve the caller's interruption state while reporting that
            // lane shutdown has not been established.
            Thread.currentThread().interrupt()
            false
        }
    }

    private enum class BootstrapState {
        Awaiting,
        Enqueued,
        Ready,
        Failed,
    }

    private fun requireOwner(owner: AdoptionCaptureOwner) {
        require(owner.laneIdentity === identity) { "capture owner belongs to a different lane" }
    }

    private fun enqueue(task: LaneTask): Boolean {
        val schedule = synchronized(queueLock) {
            // A non-local return from enqueue, possible because synchronized is inline.
            if (closed) return false
            queue.addLast(task)
            if (drainScheduled) false else {
                drainScheduled = true
                true
            }
        }
        // Submitted outside the lock so that an executor running tasks inline does not run them
        // while queueLock is held.
        if (schedule) scheduleDrain()
        return true
    }

    private fun ensureDrainScheduled() {
        val schedule = synchronized(queueLock) {
            if (queue.isEmpty() || drainScheduled) false else {
                drainScheduled = true
                true
            }
        }
        if (schedule) scheduleDrain()
    }

    private fun scheduleDrain() {
        try {
            // A refusal such as RejectedExecutionException after shutdown lands here.
            captureExecutor.execute(::drainQueue)
        } catch (_: RuntimeException) {
            val rejected = synchronized(queueLock) {
                // The lane is treated as closed, and every queued task is taken out under the lock
                // and rejected outside it; a queued bootstrap becomes Failed and reports false.
                closed = true
                drainScheduled = false
                buildList {
                    while (queue.isNotEmpty()) add(queue.removeFirst())
                }
            }
            rejected.forEach { it.reject(AdoptionLaneUnavailableReason.LaneClosedBeforeStart) }
        }
    }

    private fun drainQueue() {
        while (true) {
            val task = synchronized(queueLock) {
                if (queue.isEmpty()) {
                    // Cleared under the same lock as the emptiness check, so an enqueue that
                    // arrives afterwards sees false and schedules a new drain instead of leaving
                    // its task stranded.
                    drainScheduled = false
                    return
                }
                queue.removeFirst()
            }
            // Refuses to start a task while another lane task is already running on this thread.
            check(executingTask.get() != true) {
                "Adoption capture task re-entered its lane"
            }
            executingTask.set(true)
            try {
                task.run()
            } finally {
                executingTask.remove()
            }
        }
    }

    private interface LaneTask {
        fun run()
        fun reject(reason: AdoptionLaneUnavailableReason)
    }

    private inner class BootstrapTask(
        private val operation: () -> Unit,
        private val onComplete: (Boolean) -> Unit,
    ) : LaneTask {
        /**
         * On its own, this task can reach run only while in the Enqueued state, because bootstrap
         * is always first in the queue.
         */
        override fun run() {
            // If the lane closed before the task started, the operation is skipped and counted as
            // a failure.
            val succeeded = if (!closed) {
                runCatching { operation() }.isSuccess
            } else {
                false
            }
            synchronized(queueLock) {
                check(bootstrapState == BootstrapState.Enqueued)
                bootstrapState = if (succeeded) BootstrapState.Ready else BootstrapState.Failed
            }
            // The callback runs on the lane thread, not through postToMain, and anything it throws
            // is discarded.
            runCatching { onComplete(succeeded) }
        }

        override fun reject(reason: AdoptionLaneUnavailableReason) {
            synchronized(queueLock) {
                // Reached when the executor refused the drain, which leaves later prepare and
                // settlement results marked BootstrapFailed.
                bootstrapState = BootstrapState.Failed
            }
            runCatching { onComplete(false) }
        }
    }

    private inner class PrepareTask<Fence : Any, Result>(
        private val owner: AdoptionCaptureOwner,
        private val fence: Fence,
        private val startDeadlineUptimeMs: Long,
        private val operation: () -> Result,
        private val deliverOnMain: (AdoptionLaneDelivery<Fence, Result>) -> Unit,
    ) : LaneTask {
        /**
         * Lets deliver post only once, even if both run and reject reach it.
         */
        private val completed = AtomicBoolean(false)

        override fun run() {
            // The order of these checks decides the reason: a lane that is closed and whose owner
            // is also retired reports LaneClosedBeforeStart.
            val startRejection = when {
                closed -> AdoptionLaneUnavailableReason.LaneClosedBeforeStart
                bootstrapState == BootstrapState.Failed ->
                    AdoptionLaneUnavailableReason.BootstrapFailed
                owner.retired.get() -> AdoptionLaneUnavailableReason.OwnerRetiredBeforeStart
                nowUptimeMs() > startDeadlineUptimeMs ->
                    AdoptionLaneUnavailableReason.DeadlineExpiredBeforeStart
                else -> null
            }
            if (startRejection != null) {
                reject(startRejection)
                return
            }
            val delivery = try {
                // Only Exception is caught; a thrown operation becomes OperationFailed with the
                // same fence.
                AdoptionLaneDelivery.Completed(fence, operation())
            } catch (_: Exception) {
                AdoptionLaneDelivery.Unavailable(fence, AdoptionLaneUnavailableReason.OperationFailed)
            }
            deliver(delivery)
        }

        override fun reject(reason: AdoptionLaneUnavailableReason) {
            deliver(AdoptionLaneDelivery.Unavailable(fence, reason))
        }

        private fun deliver(delivery: AdoptionLaneDelivery<Fence, Result>) {
            if (!completed.compareAndSet(false, true)) return
            // deliverOnMain runs later, on whatever thread the poster uses, not on the lane.
            postToMain.post { deliverOnMain(delivery) }
        }
    }

    private inner class SettlementResultTask<Fence : Any, Result>(
        private val fence: Fence,
        private val operation: () -> Result,
        private val deliverOnMain: (AdoptionLaneDelivery<Fence, Result>) -> Unit,
    ) : LaneTask {
        private val completed = AtomicBoolean(false)

        override fun run() {
            // Bootstrap failure is the only start condition checked here; closure, retirement and
            // deadlines do not apply.
            val delivery = if (bootstrapState == BootstrapState.Failed) {
                AdoptionLaneDelivery.Unavailable(fence, AdoptionLaneUnavailableReason.BootstrapFailed)
            } else {
                try {
                    AdoptionLaneDelivery.Completed(fence, operation())
                } catch (_: Exception) {
                    AdoptionLaneDelivery.Unavailable(fence, AdoptionLaneUnavailableReason.OperationFailed)
                }
            }
            deliver(delivery)
        }

        override fun reject(reason: AdoptionLaneUnavailableReason) {
            deliver(AdoptionLaneDelivery.Unavailable(fence, reason))
        }

        private fun deliver(delivery: AdoptionLaneDelivery<Fence, Result>) {
            if (!completed.compareAndSet(false, true)) return
            postToMain.post { deliverOnMain(delivery) }
        }
    }

    private inner class SettlementTask(
        private val operation: () -> Unit,
    ) : LaneTask {
        override fun run() {
            // Runs only while the lane is open and bootstrap is Ready, and any failure is
            // swallowed by runCatching.
            if (!closed && bootstrapState == BootstrapState.Ready) runCatching(operation)
        }
        /**
         * There is no result to report, so a refused settlement is dropped silently.
         */
        override fun reject(reason: AdoptionLaneUnavailableReason) = Unit
    }

    companion object {
        /**
         * Creates a lane that requires bootstrap and runs on its own single
         * daemon thread; [close] shuts that executor down.
         */
        fun createProcessWide(
            postToMain: AdoptionCaptureMainPoster,
            nowUptimeMs: () -> Long,
        ): AdoptionCaptureLane {
            // The thread is a daemon, so it does not keep the JVM alive.
            val executor = Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "adoption-capture").apply { isDaemon = true }
            }
            return AdoptionCaptureLane(
                captureExecutor = executor,
                postToMain = postToMain,
                nowUptimeMs = nowUptimeMs,
                closeExecutor = executor::shutdown,
                awaitExecutor = { timeoutMs ->
                    executor.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS)
                },
                requiresBootstrap = true,
            )
        }

        /**
         * incrementAndGet wraps to a negative value after Long.MAX_VALUE, and the check turns that
         * into an error instead of reusing ids.
         */
        private fun nextPositive(sequence: AtomicLong): Long {
            val next = sequence.incrementAndGet()
            check(next > 0) { "Adoption capture identity exhausted" }
            return next
        }
    }
}
