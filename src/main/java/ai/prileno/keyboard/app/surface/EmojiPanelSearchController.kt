/*
 * Wraps an emoji panel search session so that every call must come from the Android main thread
 * that built it, and stops forwarding calls once the controller is closed. The session gets the
 * worker's start function. Closing leaves the session, then drops the snapshot listener, then
 * closes the worker.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.core.emoji.EmojiPanelSearchSession
import ai.prileno.keyboard.core.emoji.EmojiPanelSearchSnapshot

import android.content.Context
import android.os.Handler
import android.os.Looper

import java.util.concurrent.ExecutorService

class EmojiPanelSearchController internal constructor(
    private val worker: EmojiPanelSearchWorkStarting,
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
) : EmojiPanelSearchControlling,
    AutoCloseable {

    /**
     * Construction fails off the main thread, or with a handler bound to another looper. The
     * returned main thread is what every later call is compared against.
     */
    private val ownerThread = mainHandler.checkMainThread()
    private val session = EmojiPanelSearchSession(worker::start)
    /**
     * Set only by close. Afterwards enter, leave, setQuery and setFocused do nothing, while
     * snapshot and the listener stay readable.
     */
    private var closed = false

    override val snapshot: EmojiPanelSearchSnapshot
        get() {
            checkOwnerMainThread()
            return session.snapshot
        }

    override var onSnapshotChange: ((EmojiPanelSearchSnapshot) -> Unit)?
        get() {
            checkOwnerMainThread()
            return session.onSnapshotChange
        }
        set(value) {
            checkOwnerMainThread()
            session.onSnapshotChange = value
        }

    override fun enter() {
        checkOwnerMainThread()
        if (!closed) session.enter()
    }

    override fun leave() {
        checkOwnerMainThread()
        if (!closed) session.leave()
    }

    override fun setQuery(query: String) {
        checkOwnerMainThread()
        if (!closed) session.setQuery(query)
    }

    override fun setFocused(isFocused: Boolean) {
        checkOwnerMainThread()
        if (!closed) session.setFocused(isFocused)
    }

    override fun close() {
        checkOwnerMainThread()
        // A repeated close returns here, so this controller closes the worker at most once.
        if (closed) return
        closed = true
        // The finally block clears the listener and closes the worker even if leaving the session
        // throws.
        try {
            session.leave()
        } finally {
            session.onSnapshotChange = null
            worker.close()
        }
    }

    private fun checkOwnerMainThread() {
        if (Thread.currentThread() !== ownerThread) {
            throw IllegalStateException(
                "EmojiPanelSearchController must be driven on its construction thread",
            )
        }
        mainHandler.checkMainThread()
    }

    internal companion object {
        fun create(
            context: Context,
            mainHandler: Handler = Handler(Looper.getMainLooper()),
            executor: ExecutorService = EmojiPanelSearchWorker.dedicatedExecutor(),
        ): EmojiPanelSearchController {
            // Checked before the catalog is read or the worker is built.
            mainHandler.checkMainThread()
            val applicationContext = context.applicationContext
            return EmojiPanelSearchController(
                worker = EmojiPanelSearchWorker.fromAssets(
                    context = applicationContext,
                    searchContext = AndroidEmojiCatalog.get(applicationContext).searchContext,
                    mainHandler = mainHandler,
                    executor = executor,
                ),
                mainHandler = mainHandler,
            )
        }
    }
}

/**
 * Returns the main looper's thread. The require call throws IllegalArgumentException for a handler
 * on another looper, and the check call throws IllegalStateException when called from any other
 * thread.
 */
internal fun Handler.checkMainThread(): Thread {
    val requiredLooper = Looper.getMainLooper()
    require(looper === requiredLooper) {
        "Emoji panel search owner handler must use the Android main looper"
    }
    val mainThread = looper.thread
    check(Thread.currentThread() === mainThread) {
        "Emoji panel search owner must be the Android main thread"
    }
    return mainThread
}
