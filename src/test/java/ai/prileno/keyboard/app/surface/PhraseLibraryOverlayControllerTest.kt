/*
 * Checks PhraseLibraryOverlayController against the default sample library: tag chips filter the
 * visible phrases, and a touch on a phrase commits it through the FeatureHost. The host records
 * each HostAction and answers every one with Applied at once. render() clears the container and
 * redraws, and the controller gets ::render so a tag tap can redraw the list before the next
 * assertion reads it.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.PhraseLibrarySamples
import ai.prileno.keyboard.app.PhraseLibraryStore
import ai.prileno.keyboard.app.typing.CommandResult
import ai.prileno.keyboard.app.typing.FeatureHost
import ai.prileno.keyboard.app.typing.FeatureHostContext
import ai.prileno.keyboard.app.typing.HostAction
import ai.prileno.keyboard.rime.ime.DocumentSessionId
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PhraseLibraryOverlayControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val hostContext = FeatureHostContext(DocumentSessionId("android-editor-1"), StableSurfaceState(TypingMode.Pinyin, OverlaySurface.Phrases))
    private val container = LinearLayout(app)
    private val submitted = mutableListOf<HostAction>()
    private val host = object : FeatureHost {
        override fun capture(expected: OverlaySurface) = hostContext.takeIf { expected == OverlaySurface.Phrases }
        override fun isCurrent(context: FeatureHostContext) = context == hostContext
        override fun submit(context: FeatureHostContext, action: HostAction, terminal: (CommandResult) -> Unit): Boolean {
            submitted += action
            terminal(CommandResult.Applied())
            return true
        }
    }
    /**
     * Built at field initialisation since it needs only this instance's host and container; the
     * throwing lambda marks a send path this test must not reach.
     */
    private val controller = PhraseLibraryOverlayController(
        app, Handler(Looper.getMainLooper()), host, { container }, ::render, { LinearLayout(app) },
        { EditorInfo.IME_ACTION_SEND }, { error("no split send here") },
    )

    private fun render() {
        container.removeAllViews()
        controller.renderInto(hostContext)
    }

    private fun texts(view: View = container): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Counts as a phrase any label ending in the full-width full stop, which keeps other labels
     * out of the list.
     */
    private val shownPhrases get() = texts().map { it.text.toString() }.filter { it.endsWith("。") }

    /**
     * Sends a raw down/up pair 50 ms apart at (10, 10) instead of performClick, so the phrase
     * view's touch handling runs.
     */
    private fun press(view: View) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
    }

    @Test
    fun tagsFilterThePhrasesAndATapInsertsOne() {
        // Replaces the store contents with the samples before onEnter so the controller loads
        // known data; use closes the store.
        PhraseLibraryStore(app).use { it.replaceAll(PhraseLibrarySamples.defaultData()) }
        controller.onEnter()
        render()
        // With no tag selected, all four sample phrases show.
        assertEquals(4, shownPhrases.size)

        // A tag click re-renders with only the phrases carrying that tag.
        texts().first { it.text == "礼貌" }.performClick()
        assertEquals(listOf("收到，我马上看。", "我先确认下细节，晚点给你准信。"), shownPhrases)
        // Tags of different groups narrow the list together.
        texts().first { it.text == "常用" }.performClick()
        assertEquals(listOf("收到，我马上看。"), shownPhrases)

        press(texts().first { it.text == "收到，我马上看。" })
        // The touch commits the phrase text unchanged and submits nothing else.
        assertEquals(listOf<HostAction>(HostAction.CommitText("收到，我马上看。")), submitted)
    }
}
