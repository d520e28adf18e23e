package ai.prileno.keyboard.app

import android.app.Activity
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * What the keyboard tests share: the service as Android builds it, bound to an EditText's
 * InputConnection as the host's part, and its keyboard driven through its own views.
 */
abstract class ImeServiceHost {
    protected val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    protected val editor = EditText(activity).also { activity.setContentView(it) }
    private val controller = Robolectric.buildService(AgentKeyboardImeService::class.java).create()
    protected val service: AgentKeyboardImeService = controller.get()
    protected val keyboard: View = service.onCreateInputView().also {
        activity.addContentView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** The engine's thread ends with the service; the next test's engine starts after it. */
    @After
    fun destroyService() {
        controller.destroy()
        Thread.getAllStackTraces().keys.filter { it.name == "rime" }.forEach { it.join(120_000) }
    }

    protected fun startEditor(inputType: Int = InputType.TYPE_CLASS_TEXT) {
        editor.inputType = inputType
        val info = EditorInfo().apply { packageName = activity.packageName }
        val connection = editor.onCreateInputConnection(info)
        (service.onCreateInputMethodInterface() as InputMethod).startInput(connection, info)
        service.onStartInputView(info, false)
        settle()
    }

    /**
     * Until the Rime runtime is deployed the keyboard types literally. A key that reaches the
     * engine instead shows that it is up; its composition, shown where the function bar was, is
     * given up again.
     */
    protected fun awaitEngine(key: String = "n") {
        settle(timeoutMs = 300_000) {
            tap(key)
            val literal = editor.text.isNotEmpty() && BaseInputConnection.getComposingSpanStart(editor.text) < 0
            if (literal) {
                editor.text.clear()
                Thread.sleep(200)
            }
            !literal
        }
        settle { view("帮回") == null }
        tap("删除")
        settle { view("帮回") != null && editor.text.isEmpty() }
    }

    /** Clicks the shown view with this description or text, or the nearest parent that takes clicks. */
    protected fun tap(description: String) {
        val key = view(description) ?: fail("No key $description in ${texts()}") as Nothing
        generateSequence(key) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        settle()
    }

    protected fun view(description: String, root: View = keyboard): View? {
        val labelled = root.contentDescription?.toString() == description || (root as? TextView)?.text?.toString() == description
        if (labelled && root.isShown) return root
        if (root is ViewGroup) {
            for (index in 0 until root.childCount) view(description, root.getChildAt(index))?.let { return it }
        }
        return null
    }

    protected fun texts(root: View = keyboard): List<String> =
        when (root) {
            is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
            is TextView -> listOf(root.text.toString())
            else -> emptyList()
        }

    /** Runs the main looper, where engine results arrive from the engine's thread, until [done]. */
    protected fun settle(timeoutMs: Long = 30_000, done: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("Timed out; keyboard shows ${texts()}, editor '${editor.text}'", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }
}
