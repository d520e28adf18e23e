/*
 * Drives OpeningOverlayController end to end: a picked screenshot goes through
 * PhotoPickerProxyActivity into OpeningImageSelectionStore, the generate action sends it to a
 * local backend started by BackendStandIn, the returned lines are stored in
 * OpeningCandidateSnapshotStore and rendered, and tapping one commits it. No real editor is
 * involved; the anonymous FeatureHost records each HostAction and keeps the text in hostText. The
 * controller gets ::render so it can redraw itself, and network work runs on a single-thread
 * executor, so the test polls the main looper until results land.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.AppPrefs
import ai.prileno.keyboard.app.GeneratedTextPunctuationFormatter
import ai.prileno.keyboard.app.OpeningCandidateSnapshotStore
import ai.prileno.keyboard.app.OpeningImageSelectionStore
import ai.prileno.keyboard.app.PhotoPickerProxyActivity
import ai.prileno.keyboard.app.adoption.AndroidUnscopedAdoptionReporter
import ai.prileno.keyboard.app.adoption.ImmediateAdoptionCaptureDispatcher
import ai.prileno.keyboard.app.adoption.NoOpUnscopedGapObserver
import ai.prileno.keyboard.app.typing.CommandPayload
import ai.prileno.keyboard.app.typing.CommandResult
import ai.prileno.keyboard.app.typing.FeatureHost
import ai.prileno.keyboard.app.typing.FeatureHostContext
import ai.prileno.keyboard.app.typing.HostAction
import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.BackendEnvironment
import ai.prileno.keyboard.core.ClientBuildMetadata
import ai.prileno.keyboard.rime.ime.DocumentSessionId
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OpeningOverlayControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The backend starts when the test instance is built, so each test gets its own server; stop()
     * closes it.
     */
    private val standIn = BackendStandIn().start()
    private val build = ClientBuildMetadata("android", "direct", "ai.prileno.keyboard", "1.0.16", 20, "a".repeat(64))
    /**
     * The property is set before the client is built; let discards setProperty's return value and
     * only orders the two steps.
     */
    private val api = System.setProperty(BackendEnvironment.BASE_URL_PROPERTY, standIn.baseUrl.toString())
        .let { AgentKeyboardApiClient(BackendEnvironment.Prod.defaultBaseUrl, build) }
    /**
     * Signs in with the debug code returned for the phone-code request; checkNotNull fails the
     * test if none comes back.
     */
    private val session = api.verifyPhoneCode("+8613800000001", checkNotNull(api.requestPhoneCode("+8613800000001").debugCode))
    /**
     * One fixed context: capture and isCurrent compare against it, so every action the controller
     * submits is tied to this session and the Opening surface.
     */
    private val hostContext = FeatureHostContext(DocumentSessionId("android-editor-1"), StableSurfaceState(TypingMode.Pinyin, OverlaySurface.Opening))
    private val container = LinearLayout(app)
    private val worker = Executors.newSingleThreadExecutor()
    private var hostText = ""
    private val submitted = mutableListOf<HostAction>()

    /** The editor: it reads and writes hostText and applies every action. */
    private val host = object : FeatureHost {
        // Hands out the context only when the Opening surface is asked for, and null for any
        // other.
        override fun capture(expected: OverlaySurface) = hostContext.takeIf { expected == OverlaySurface.Opening }
        override fun isCurrent(context: FeatureHostContext) = context == hostContext
        // Every action is recorded and answered synchronously: reading surrounding text returns
        // hostText as the first part with an empty second part, a commit appends to hostText, and
        // anything else is simply applied.
        override fun submit(context: FeatureHostContext, action: HostAction, terminal: (CommandResult) -> Unit): Boolean {
            submitted += action
            terminal(
                when (action) {
                    is HostAction.ReadSurroundingText -> CommandResult.Applied(CommandPayload.SurroundingText(hostText, ""))
                    is HostAction.CommitText -> CommandResult.Applied().also { hostText += action.text }
                    else -> CommandResult.Applied()
                },
            )
            return true
        }
    }

    /**
     * Built inside the test because its constructor needs lambdas bound to this instance's session
     * and api; render() must not run before it is set.
     */
    private lateinit var controller: OpeningOverlayController

    private fun render() {
        // Clearing first stops views from an earlier render stacking up, which texts() and tap()
        // would otherwise find twice.
        container.removeAllViews()
        controller.renderInto(hostContext)
    }

    @After
    fun stop() {
        System.clearProperty(BackendEnvironment.BASE_URL_PROPERTY)
        // shutdownNow interrupts any upload still running so it cannot outlive the server closed
        // on the next line.
        worker.shutdownNow()
        standIn.close()
    }

    /**
     * Depth-first walk collecting every TextView under the container in child order.
     */
    private fun texts(view: View = container): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun tap(label: String) {
        // first throws when no label matches, failing the test; when the text view has no click
        // listener, the click goes to its parent row instead.
        val view = texts().first { it.text.toString() == label }
        (if (view.hasOnClickListeners()) view else view.parent as View).performClick()
    }

    @Test
    fun aPickedScreenshotGivesTheStandInsOpeningLinesAndTheChosenOneIsInserted() {
        // Arguments are positional; most lambdas are inert, and the one that throws marks a path
        // this test must not take.
        controller = OpeningOverlayController(
            app, Handler(Looper.getMainLooper()), host, worker, { container }, ::render, {}, { LinearLayout(app) },
            { session }, { api }, { BackendEnvironment.Prod }, { build }, {}, { AppPrefs.DEFAULT_PUNCTUATION_MODE },
            { EditorInfo.IME_ACTION_SEND }, {}, { error("no split send here") },
            { ImmediateAdoptionCaptureDispatcher(AndroidUnscopedAdoptionReporter(NoOpUnscopedGapObserver)) },
        )
        // onEnter runs before the first render.
        controller.onEnter()
        render()

        // The picker is the app's proxy activity; the user picks one screenshot there.
        val screenshot = File(app.cacheDir, "chat.png")
        // A 360×640 cyan PNG; its dimensions are what the generated lines are checked against
        // later.
        screenshot.outputStream().use { Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.CYAN) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Tapping the upload label starts the proxy activity; Robolectric records the intent
        // rather than launching it.
        tap("上传图片")
        // Builds the proxy activity from that recorded intent; setup() drives it to resumed,
        // during which it starts an activity for result.
        val picker = Robolectric.buildActivity(PhotoPickerProxyActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Answers that request with RESULT_OK and the screenshot's file Uri, as a picker would.
        shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(screenshot)))
        // Idling the main looper runs the posted work that saves the selection.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, OpeningImageSelectionStore(app).load().count)

        tap("生成开场白")
        // Snapshots are keyed by the selection's source token, so results are looked up for this
        // exact selection.
        val sourceToken = OpeningImageSelectionStore(app).load().sourceToken
        // Generation runs on worker, so the loop polls for up to 20 seconds, idling the main
        // looper each pass so callbacks posted back to it can run.
        val deadline = System.currentTimeMillis() + 20_000
        while (OpeningCandidateSnapshotStore(app).loadForSource(sourceToken) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // checkNotNull fails here if the deadline passed with no snapshot.
        val lines = checkNotNull(OpeningCandidateSnapshotStore(app).loadForSource(sourceToken)).candidates.map { it.text }
        // The stand-in makes its lines from the uploaded image itself (a portrait 360×640 screenshot).
        assertTrue(lines.toString(), lines.size == 3 && lines.first().contains("360×640"))
        // Each stored line must also be visible in the rendered views.
        assertTrue(texts().map { it.text.toString() }.containsAll(lines))

        // Picks the second of the three lines.
        tap(lines[1])
        // The committed text is the line after punctuation formatting in the default mode, not the
        // raw line.
        val inserted = GeneratedTextPunctuationFormatter.formatFinalText(lines[1], AppPrefs.DEFAULT_PUNCTUATION_MODE)
        assertEquals(HostAction.CommitText(inserted), submitted.last())
        // hostText started empty, so after one commit it holds just the inserted text.
        assertEquals(inserted, hostText)
    }
}
