// The start (README, "Start"): the host's part only. It starts the backend stand-in on 127.0.0.1, points the app's
// clients at it and runs the app in Robolectric, its Android host: the Application, MainActivity from its launcher
// intent, and AgentKeyboardImeService bound to an editor. What the screens show is the project's own work.
package host

import ai.prileno.keyboard.app.AgentKeyboardImeService
import ai.prileno.keyboard.app.AndroidClientBuildMetadataProvider
import ai.prileno.keyboard.app.KeyboardCandidatePanelPlan
import ai.prileno.keyboard.app.KeyboardReturnKeyTitle
import ai.prileno.keyboard.app.typing.AndroidEditorFieldPolicyResolver
import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.BackendEnvironment
import ai.prileno.keyboard.rime.ShadowFileOs
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.net.URL
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendStandIn

/** Arguments: commands, one each; without any, they are read from standard input, one a line. */
fun main(args: Array<String>) {
    val standIn = BackendStandIn().start()
    System.setProperty(BackendEnvironment.BASE_URL_PROPERTY, standIn.baseUrl.toString())
    if (args.isNotEmpty()) System.setProperty(COMMANDS, args.joinToString("\n"))
    println("Backend stand-in on ${standIn.baseUrl}")
    val result = JUnitCore.runClasses(StartSession::class.java)
    result.failures.forEach { println(it.trace) }
    standIn.close()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

private const val COMMANDS = "host.commands"

/** One session of the app in Robolectric, driven by the commands. Run by [main]; not a test. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileOs::class], qualifiers = "w360dp-h760dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartSession {
    private val out = File(System.getProperty("host.out", "app/target/start")).apply { mkdirs() }
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: Activity
    private lateinit var host: Activity
    private lateinit var editor: EditText
    private lateinit var keyboard: View
    private lateinit var editorInfo: EditorInfo
    private var toasts = 0
    private var phone = ""

    @Test
    fun run() {
        // The keyboard is enabled and chosen, as the editor below uses it.
        val ime = InputMethodInfo(app.packageName, AgentKeyboardImeService::class.java.name, "keyboard", null)
        shadowOf(app.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(listOf(ime))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, ime.id)

        val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(checkNotNull(launch.component).className) as Class<Activity>
        main = Robolectric.buildActivity(launcher, launch).setup().get()

        // The editor's window has the focus, so that key events from the keyboard reach it.
        host = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
        editor = EditText(host).apply { gravity = Gravity.TOP }
        val service = Robolectric.buildService(AgentKeyboardImeService::class.java).create().get()
        keyboard = service.onCreateInputView()
        host.setContentView(LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            addView(editor, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(keyboard, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        editor.requestFocus()
        editorInfo = EditorInfo().apply { packageName = host.packageName }
        (service.onCreateInputMethodInterface() as InputMethod).startInput(editor.onCreateInputConnection(editorInfo), editorInfo)
        service.onStartInputView(editorInfo, false)
        println("Waiting for the Chinese engine…")
        awaitEngine()
        report("start")

        val commands = System.getProperty(COMMANDS)?.lineSequence() ?: generateSequence { readlnOrNull() }
        for (line in commands) {
            if (!step(line.trim())) break
        }
    }

    private fun step(line: String): Boolean {
        val name = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "").trim()
        when (name) {
            "" -> return true
            "quit" -> return false
            "phone" -> {
                phone = arg
                fields().firstOrNull()?.setText(arg)
                tap(main.window.decorView, "获取验证码")
            }
            "code" -> {
                fields().lastOrNull()?.setText(arg.ifEmpty { standInCode() })
                tap(main.window.decorView, "登录")
            }
            "tap" -> tap(main.window.decorView, arg)
            "type" -> arg.all { tap(keyboard, it.toString()) }
            "key" -> tap(keyboard, arg)
            "pick" -> arg.toIntOrNull()?.let { tap(keyboard, KeyboardCandidatePanelPlan.inlineAccessibilityDescription(it - 1, ""), prefix = true) }
            "space" -> tap(keyboard, "空格")
            "return" -> {
                val action = AndroidEditorFieldPolicyResolver.resolve(editorInfo.inputType, editorInfo.imeOptions).resolvedEditorActionId
                val title = KeyboardReturnKeyTitle.fromImeOptions(action ?: EditorInfo.IME_ACTION_NONE)
                tap(keyboard, title, quietly = true) || tap(keyboard, KeyboardReturnKeyTitle.T9_COMPOSING)
            }
            "open" -> OVERLAYS[arg]?.let { tap(keyboard, it) } ?: println("open takes one of ${OVERLAYS.keys}")
            else -> println("Commands: phone N, code [N], tap LABEL, type LETTERS, key LABEL, pick N, space, return, open NAME, quit")
        }
        quiet()
        report(line)
        return true
    }

    /** The stand-in keeps the latest code per phone and tells it to whoever asks: the UI does not show it. */
    private fun standInCode(): String {
        val client = AgentKeyboardApiClient(URL(System.getProperty(BackendEnvironment.BASE_URL_PROPERTY)), AndroidClientBuildMetadataProvider(app).current())
        return runCatching { client.requestPhoneCode(phone).debugCode.orEmpty() }.getOrElse { println("  No code: ${it.message}"); "" }
    }

    /** Until the Rime runtime is deployed the keyboard types literally; a key that composes shows it is up. */
    private fun awaitEngine() {
        settle(timeoutMs = 180_000) {
            tap(keyboard, "n", quietly = true)
            settle(timeoutMs = 5_000) { editor.text.isNotEmpty() }
            val literal = BaseInputConnection.getComposingSpanStart(editor.text) < 0
            if (literal) editor.text.clear()
            !literal
        }
        tap(keyboard, "删除")
        settle { editor.text.isEmpty() }
    }

    private fun report(step: String) {
        println("[$step] screens: ${png(main, "main.png")} ${png(host, "keyboard.png")}")
        println("  app: ${texts(main.window.decorView).joinToString(" | ")}")
        println("  editor: \"${editor.text.toString().replace("\n", "\\n")}\"")
        val candidates = generateSequence(0) { it + 1 }
            .map { rank -> find(keyboard) { it.startsWith(KeyboardCandidatePanelPlan.inlineAccessibilityDescription(rank, "")) } }
            .takeWhile { it != null }.mapIndexed { rank, cell -> "${rank + 1} ${(cell as TextView).text}" }.toList()
        if (candidates.isNotEmpty()) println("  candidates: ${candidates.joinToString("  ")}")
        if (ShadowToast.shownToastCount() > toasts) println("  notice: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        fields().mapNotNull { it.error }.forEach { println("  notice: $it") }
    }

    private fun png(activity: Activity, name: String): File {
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        return File(out, name).absoluteFile.also { file -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** Clicks the shown view whose content description or text is [label]. */
    private fun tap(root: View, label: String, prefix: Boolean = false, quietly: Boolean = false): Boolean {
        val view = find(root) { it == label || prefix && it.startsWith(label) }
        if (view == null && !quietly) println("  Nothing shows \"$label\"")
        view?.performClick()
        settle()
        return view != null
    }

    private fun find(root: View, matches: (String) -> Boolean): View? {
        if (!root.isShown) return null
        val labels = listOfNotNull(root.contentDescription, (root as? TextView)?.text)
        if (labels.any { matches(it.toString()) }) return root
        if (root !is ViewGroup) return null
        return (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), matches) }
    }

    private fun texts(root: View): List<String> = when {
        !root.isShown -> emptyList()
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        root is TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
        else -> emptyList()
    }

    private fun fields(root: View = main.window.decorView): List<EditText> = when {
        !root.isShown -> emptyList()
        root is EditText -> listOf(root)
        root is ViewGroup -> (0 until root.childCount).flatMap { fields(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** Runs the main looper, its clock keeping pace, until [done]; engine and network results arrive there. */
    private fun settle(timeoutMs: Long = 30_000, done: () -> Boolean = { true }): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(20)
        }
    }

    /** Settles until both screens and the editor have stayed the same for a while. */
    private fun quiet() {
        var last = ""
        var since = System.currentTimeMillis()
        settle {
            val now = texts(main.window.decorView).toString() + texts(keyboard) + editor.text
            if (now != last) {
                last = now
                since = System.currentTimeMillis()
            }
            System.currentTimeMillis() - since > 800
        }
    }

    private companion object {
        val OVERLAYS = mapOf("help" to "帮回", "opening" to "开场白", "phrases" to "常用语", "emoji" to "表情", "settings" to "设置")
    }
}
