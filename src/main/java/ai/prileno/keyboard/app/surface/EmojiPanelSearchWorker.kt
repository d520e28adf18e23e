/*
 * Searches on an executor, parsing and caching the index on first use, and posts each result to
 * the main looper. start and close must run on the main thread. One closed flag is checked before
 * computing, after computing and inside the posted callback, so no completion is delivered once
 * close has run.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.core.emoji.EmojiCatalogSearchContext
import ai.prileno.keyboard.core.emoji.EmojiPanelSearchRequest
import ai.prileno.keyboard.core.emoji.EmojiPanelSearchWorkResult
import ai.prileno.keyboard.core.emoji.EmojiSearchIndexV2

import android.content.Context
import android.os.Handler
import android.os.Looper

import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs bounded emoji-panel match computation on the given executor and
 * delivers each result on the main looper. The full index is loaded on
 * that executor's thread.
 */
internal class EmojiPanelSearchWorker(
    searchContext: EmojiCatalogSearchContext?,
    private val mainHandler: Handler,
    private val executor: ExecutorService,
    private val loadIndexText: () -> String,
) : EmojiPanelSearchWorkStarting {

    /**
     * Copies the visible ids into a new insertion-ordered set wrapped as read-only, so later
     * changes to the caller's set do not reach searches.
     */
    private val searchContext = searchContext?.let {
        EmojiCatalogSearchContext(
            it.manifest,
            Collections.unmodifiableSet(LinkedHashSet(it.visibleEmojiIds)),
        )
    }
    private val closed = AtomicBoolean(false)
    /**
     * Read and written only inside executor tasks. Unloaded moves once to Available or Unavailable
     * and never back.
     */
    private var resourceCache: ResourceCache = ResourceCache.Unloaded

    init {
        require(mainHandler.looper === Looper.getMainLooper()) {
            "Emoji panel search completions must target the Android main looper"
        }
    }

    override fun start(
        request: EmojiPanelSearchRequest,
        completion: (EmojiPanelSearchRequest, EmojiPanelSearchWorkResult) -> Unit,
    ) {
        mainHandler.checkMainThread()
        // Starting after close throws instead of silently dropping the request.
        if (closed.get()) throw RejectedExecutionException("Emoji panel search worker is closed")
        executor.execute {
            // A task that begins after close has set the flag returns without loading or
            // searching.
            if (closed.get()) return@execute
            val result = try {
                resolveResources()
                    ?.let { resources ->
                        EmojiPanelSearchWorkResult.Matches(
                            resources.index.panelMatches(
                                query = request.query,
                                eligibleEmojiIds = resources.context.visibleEmojiIds,
                                limit = request.limit,
                            ),
                        )
                    }
                    ?: EmojiPanelSearchWorkResult.Unavailable
            } catch (_: Exception) {
                // A failure while searching a loaded index affects only this request, and the
                // cached index is kept.
                EmojiPanelSearchWorkResult.Unavailable
            }
            if (closed.get()) return@execute
            // Posting and re-checking on the main thread, where close also runs, drops a result
            // that finished just before close.
            mainHandler.post {
                if (!closed.get()) completion(request, result)
            }
        }
    }

    override fun close() {
        mainHandler.checkMainThread()
        if (closed.compareAndSet(false, true)) {
            // shutdownNow drops queued tasks and interrupts a running one. compareAndSet keeps a
            // repeated close from doing it twice.
            executor.shutdownNow()
        }
    }

    private fun resolveResources(): EmojiPanelSearchJoinedSnapshot? {
        when (val cached = resourceCache) {
            ResourceCache.Unloaded -> Unit
            ResourceCache.Unavailable -> return null
            is ResourceCache.Available -> return cached.resources
        }
        // With no search context nothing is loaded, and every later request also resolves to
        // Unavailable.
        val context = searchContext ?: run {
            resourceCache = ResourceCache.Unavailable
            return null
        }
        return try {
            val index = EmojiSearchIndexV2.fromJson(loadIndexText(), context.manifest)
            EmojiPanelSearchJoinedSnapshot(context, index)
                .also { resourceCache = ResourceCache.Available(it) }
        } catch (_: Exception) {
            resourceCache = ResourceCache.Unavailable
            null
        }
    }

    private sealed interface ResourceCache {
        data object Unloaded : ResourceCache
        data object Unavailable : ResourceCache
        data class Available(
            val resources: EmojiPanelSearchJoinedSnapshot,
        ) : ResourceCache
    }

    internal companion object {
        const val INDEX_ASSET = "emoji-search-index-v2.json"

        /**
         * A single named thread, so cache reads and writes never overlap.
         */
        fun dedicatedExecutor(): ExecutorService =
            Executors.newSingleThreadExecutor { r ->
                Thread(r, "emoji-panel-search")
            }

        fun fromAssets(
            context: Context,
            searchContext: EmojiCatalogSearchContext?,
            mainHandler: Handler = Handler(Looper.getMainLooper()),
            executor: ExecutorService = dedicatedExecutor(),
        ): EmojiPanelSearchWorker {
            val applicationContext = context.applicationContext
            // The loader reads the whole asset as UTF-8 text, only when a task first needs the
            // index, on the executor thread.
            return EmojiPanelSearchWorker(
                searchContext = searchContext,
                mainHandler = mainHandler,
                executor = executor,
                loadIndexText = {
                    applicationContext.assets.open(INDEX_ASSET).bufferedReader(Charsets.UTF_8).use {
                        it.readText()
                    }
                },
            )
        }
    }
}
