/*
 * Runs engine tasks on a dedicated "rime" HandlerThread, which must first bind itself as the owner
 * thread through RimeOwnerThreadBinding. Until the looper is prepared, one startup task can be
 * parked. onLooperPrepared then either posts that task or, after a shutdown or a failed binding,
 * drops it and quits. All mutable state is guarded by lock, and the binding is released on the
 * lane thread itself in both places that release it.
 */
package ai.prileno.keyboard.rime

import android.os.Handler
import android.os.HandlerThread

internal class AndroidRimeEngineLane(
    private val ownerBinding: RimeOwnerThreadBinding,
) : RimeEngineLane {
    private val lock = Any()
    private val thread = object : HandlerThread("rime") {
        override fun onLooperPrepared() {
            val laneHandler = Handler(looper)
            // A bind that throws is treated like one that returns false, and the lane is then
            // marked shut down.
            val boundInCurrentThread = runCatching { ownerBinding.bindCurrentThread() }
                .getOrDefault(false)
            val shouldQuit = synchronized(lock) {
                handler = laneHandler
                if (shutdown) {
                    startupTask = null
                    true
                } else if (!boundInCurrentThread) {
                    shutdown = true
                    startupTask = null
                    true
                } else {
                    ownerBound = true
                    // Posted rather than called directly, so it runs on the looper once
                    // onLooperPrepared returns, and under the lock so it is queued ahead of
                    // any later task or release.
                    startupTask?.let { startup -> laneHandler.post { startup() } }
                    startupTask = null
                    false
                }
            }
            if (shouldQuit) {
                if (boundInCurrentThread) {
                    runCatching { ownerBinding.releaseCurrentThread() }
                }
                quitSafely()
            }
        }
    }
    private var handler: Handler? = null
    private var startupTask: (() -> Unit)? = null
    private var ownerBound = false
    private var shutdown = false

    init {
        thread.start()
    }

    override fun tryExecute(task: () -> Unit): Boolean = synchronized(lock) {
        if (shutdown) {
            false
        } else if (ownerBound) {
            val target = handler
            target != null && target.post(task)
        } else if (handler == null && startupTask == null) {
            startupTask = task
            true
        } else {
            false
        }
    }

    override fun shutdown() {
        val shouldQuit = synchronized(lock) {
            if (shutdown) {
                false
            } else {
                shutdown = true
                if (ownerBound) {
                    handler?.post {
                        // The binding releases the individual native thread. The
                        // HandlerThread itself is asynchronously quit below.
                        runCatching { ownerBinding.releaseCurrentThread() }
                        synchronized(lock) { ownerBound = false }
                    }
                }
                // A null handler means the thread has not reached onLooperPrepared yet; that
                // callback sees shutdown and quits the thread itself.
                handler != null
            }
        }
        if (shouldQuit) {
            // quitSafely still delivers messages already queued, so the posted release runs before
            // the looper exits.
            thread.quitSafely()
        }
    }
}
