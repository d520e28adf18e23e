// The start (README, "Start"): the host's part only. It starts the backend stand-in on 127.0.0.1, points the app's
// clients at it and runs the app in Robolectric, its Android host: the Application, MainActivity from its launcher
// intent and what it starts (the system's part: host/Device.kt), and AgentKeyboardImeService bound to another app's
// editor, all touched as a finger does (host/Touch.kt). What the screens show is the project's own work.
package host

import ai.prileno.keyboard.app.AgentKeyboardImeService
import ai.prileno.keyboard.app.AndroidClientBuildMetadataProvider
import ai.prileno.keyboard.app.KeyboardCandidatePanelPlan
import ai.prileno.keyboard.app.KeyboardReturnKeyTitle
import ai.prileno.keyboard.app.MainActivity
import ai.prileno.keyboard.app.typing.AndroidEditorFieldPolicyResolver
import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.BackendEnvironment
import ai.prileno.keyboard.rime.ShadowFileOs
import android.animation.ValueAnimator
import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.InputMethod
import android.view.inputmethod.InputMethodInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.time.Duration
import kotlin.system.exitProcess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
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
@Config(shadows = [ShadowFileOs::class, ImePicker::class], qualifiers = "w360dp-h760dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartSession {
    private val out = File(System.getProperty("host.out", "app/target/start")).apply { mkdirs() }
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var device: Device
    private val main: Activity? get() = device.top
    private lateinit var host: Activity
    private lateinit var service: AgentKeyboardImeService
    private lateinit var editor: EditText
    private lateinit var keyboard: View
    private lateinit var editorInfo: EditorInfo
    private var toasts = 0
    private val notes = mutableListOf<String>()
    private var phone = ""
    private var frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    @Test
    fun run() {
        // As on a fresh install the keyboard is neither turned on nor chosen: the user does both on the system's screens
        // that the app opens. Animations are off, as a device can be set, so none of the app's runs without end.
        val ime = InputMethodInfo(app.packageName, AgentKeyboardImeService::class.java.name, "keyboard", null)
        device = Device(app, ime) { notes += it }
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        ValueAnimator.setDurationScale(0f)
        // The device is online: its active network has validated internet.
        val connectivity = checkNotNull(app.getSystemService(ConnectivityManager::class.java))
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })

        // A phone has free storage: a few GB of its 32 GB.
        ShadowStatFs.registerStats("/", 8 shl 20, 1 shl 20, 1 shl 20)

        device.start(launcher())

        // Another app, whose editor has the keyboard; its window has the focus, so that key events from the keyboard reach it.
        host = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
        service = Robolectric.buildService(AgentKeyboardImeService::class.java).create().get()
        keyboard = service.onCreateInputView()
        host.setContentView(LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            addView(keyboard, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        openField("text")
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
                tap(::appWindows, "获取验证码")
            }
            "code" -> {
                fields().lastOrNull()?.setText(arg.ifEmpty { standInCode() })
                tap(::appWindows, "登录")
            }
            "tap" -> tap(::appWindows, arg)
            "copy" -> copy(arg)
            "launch" -> device.relaunch(launcher())
            // Letters come at a typist's pace, so what a letter changes has come before the next.
            "type" -> arg.all { tap(::keys, it.toString()).also { pass(150) } }
            "key" -> tap(::keys, arg)
            "hold" -> numbersAtEnd(arg, 1).let { (label, ms) -> press(label, ms.firstOrNull() ?: 800) }
            "drag" -> numbersAtEnd(arg, 3).let { (label, n) ->
                if (n.size < 2) println("  drag takes LABEL DX DY [MS]") else press(label, n.getOrElse(2) { 0 }, n[0], n[1])
            }
            "photo" -> arg.split(' ').filter { it.isNotEmpty() }.map(::File).let { files ->
                files.filterNot { it.isFile }.forEach { println("  No file $it") }
                if (!device.answerPick(files.filter { it.isFile }.map(::served))) println("  No photo pick is waiting")
            }
            "field" -> if (!openField(arg)) println("  field takes one of ${FIELDS.keys}")
            "pick" -> arg.toIntOrNull()?.let { tap(::keys, KeyboardCandidatePanelPlan.inlineAccessibilityDescription(it - 1, ""), prefix = true) }
            "space" -> tap(::keys, "空格")
            "return" -> {
                val action = AndroidEditorFieldPolicyResolver.resolve(editorInfo.inputType, editorInfo.imeOptions).resolvedEditorActionId
                val title = KeyboardReturnKeyTitle.fromImeOptions(action ?: EditorInfo.IME_ACTION_NONE)
                tap(::keys, title, quietly = true) || tap(::keys, KeyboardReturnKeyTitle.T9_COMPOSING)
            }
            "open" -> OVERLAYS[arg]?.let { tap(::keys, it) } ?: println("open takes one of ${OVERLAYS.keys}")
            "release" -> println("  " + standIn("releases", buildJsonObject {
                put("version", arg.substringBefore(' '))
                put("forced", arg.substringAfter(' ', "") == "force")
            }.toString()))
            "backend" -> standIn("received").lines().filter { it.isNotEmpty() }.ifEmpty { listOf("nothing received") }.forEach { println("  $it") }
            else -> println("Commands: phone N, code [N], tap LABEL, hold LABEL [MS], drag LABEL DX DY [MS], photo [FILE…], field KIND, copy TEXT, type LETTERS, key LABEL, pick N, space, return, open NAME, launch, release VERSION [force], backend, quit")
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

    /** The stand-in's own paths beside the app's API: publishing a release, and what it received since the last read. */
    private fun standIn(path: String, body: String? = null): String = runCatching {
        val connection = URL(URL(System.getProperty(BackendEnvironment.BASE_URL_PROPERTY)), "/stand-in/$path").openConnection() as HttpURLConnection
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        (if (connection.responseCode < 300) connection.inputStream else connection.errorStream).bufferedReader().use { it.readText() }
    }.getOrElse { "No answer: ${it.message}" }

    /**
     * Copies as another app does: [text] as plain text or, where it names an image file, that image, by a content URI
     * that the other app's provider serves.
     */
    private fun copy(text: String) {
        val file = File(text)
        val type = URLConnection.guessContentTypeFromName(file.name)?.takeIf { it.startsWith("image/") && file.isFile }
        val clip = if (type == null) ClipData.newPlainText("", text)
        else ClipData(ClipDescription(file.name, arrayOf(type)), ClipData.Item(served(file)))
        checkNotNull(app.getSystemService(ClipboardManager::class.java)).setPrimaryClip(clip)
    }

    /** Until the Rime runtime is deployed the keyboard types literally; a key that composes shows it is up. */
    private fun awaitEngine() {
        settle(timeoutMs = 180_000) {
            tap(::keys, "n", quietly = true)
            settle(timeoutMs = 5_000) { editor.text.isNotEmpty() }
            val literal = BaseInputConnection.getComposingSpanStart(editor.text) < 0
            if (literal) editor.text.clear()
            !literal
        }
        tap(::keys, "删除")
        settle { editor.text.isEmpty() }
    }

    /** Another app's editor of [kind] (a key of [FIELDS]) takes the place of the last and gets the keyboard. */
    private fun openField(kind: String): Boolean {
        val type = FIELDS[kind] ?: return false
        val chat = keyboard.parent as LinearLayout
        if (chat.childCount > 1) chat.removeViewAt(0)
        val field = EditText(host).apply { gravity = Gravity.TOP }
        if (type != 0) field.inputType = type
        if (kind == "send") {
            // A chat box: what the keyboard sends (its send action, or an enter key's press) is sent, and the box clears.
            field.imeOptions = EditorInfo.IME_ACTION_SEND
            field.setOnEditorActionListener { box, action, key ->
                if (action == EditorInfo.IME_ACTION_SEND && (key == null || key.action == KeyEvent.ACTION_DOWN)) {
                    notes += "sent: \"${box.text}\""
                    box.text = ""
                }
                action == EditorInfo.IME_ACTION_SEND
            }
        }
        chat.addView(field, 0, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        field.requestFocus()
        bind(field)
        return true
    }

    /** The keyboard serves [field], as when the field takes the focus: its own EditorInfo and connection. */
    private fun bind(field: EditText) {
        if (::editor.isInitialized) service.onFinishInputView(true)
        editor = field
        editorInfo = EditorInfo().apply { packageName = field.context.packageName }
        (service.onCreateInputMethodInterface() as InputMethod).startInput(SystemInputConnection(field.onCreateInputConnection(editorInfo)), editorInfo)
        service.onStartInputView(editorInfo, false)
    }

    /** The intent of the app's launcher icon. */
    private fun launcher(): Intent = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))

    /** The keyboard's view and any window it shows over it; the app's screen: its top activity's windows. */
    private fun keys(): List<View> = listOf(keyboard) + device.windows(service)

    private fun appWindows(): List<View> = main?.let { device.windows(it) }.orEmpty()

    /** Touches [label] on the keyboard, or else on the app's screen, held [holdMs] ms and moved by [dx], [dy] dp. */
    private fun press(label: String, holdMs: Long, dx: Long = 0, dy: Long = 0) {
        val density = app.resources.displayMetrics.density
        tap(::keys, label, quietly = true, holdMs = holdMs, dx = dx * density, dy = dy * density) ||
            tap(::appWindows, label, holdMs = holdMs, dx = dx * density, dy = dy * density)
    }

    /** Splits "LABEL N…" into the label (a word at least) and up to [most] whole numbers at its end. */
    private fun numbersAtEnd(arg: String, most: Int): Pair<String, List<Long>> {
        val words = arg.split(' ').filter { it.isNotEmpty() }
        val count = words.drop(1).takeLastWhile { it.toLongOrNull() != null }.size.coerceAtMost(most)
        return words.dropLast(count).joinToString(" ") to words.takeLast(count).map { it.toLong() }
    }

    /** A content URI for [file] that another app's provider serves, as a picker or a copy hands it over. */
    private fun served(file: File): Uri = Uri.Builder().scheme("content").authority("host.files").path(file.absolutePath).build()
        .also { uri -> shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() } }

    private fun report(step: String) {
        // A field of the app's that went away gives the keyboard back to the other app's editor.
        if (!editor.isShown) bind((keyboard.parent as ViewGroup).getChildAt(0) as EditText)
        val shown = appWindows()
        println("[$step] screens: ${png(shown, "main.png")} ${png(listOf(host.window.decorView) + device.windows(service), "keyboard.png")}")
        println("  app: ${main?.takeIf { it !is MainActivity }?.let { "(${it.javaClass.simpleName}) " }.orEmpty()}${screen(shown)}")
        println("  keyboard: ${screen(keys())}")
        println("  editor${if (editor.context === host) "" else " (app)"}: \"${editor.text.toString().replace("\n", "\\n")}\"")
        val candidates = generateSequence(0) { it + 1 }
            .map { rank -> find(keyboard) { it.startsWith(KeyboardCandidatePanelPlan.inlineAccessibilityDescription(rank, "")) } }
            .takeWhile { it != null }.mapIndexed { rank, cell -> "${rank + 1} ${(cell as TextView).text}" }.toList()
        if (candidates.isNotEmpty()) println("  candidates: ${candidates.joinToString("  ")}")
        if (ShadowToast.shownToastCount() > toasts) println("  notice: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        fields().mapNotNull { it.error }.forEach { println("  notice: $it") }
        notes.forEach { println("  $it") }
        notes.clear()
    }

    /** Draws [windows], bottom first, each where it stands on the screen, dimming behind those that dim. */
    private fun png(windows: List<View>, name: String): File {
        val file = File(out, name).absoluteFile
        val screen = windows.firstOrNull() ?: return file
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (window in windows) {
            val params = window.layoutParams as? WindowManager.LayoutParams
            if (params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val at = IntArray(2).also(window::getLocationOnScreen)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        return file.also { file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /**
     * Touches, as a finger does, the shown view whose content description, text or hint is [label], in the topmost of
     * [windows] that shows it: held [holdMs] ms and moved by [dx], [dy] px. A text field of the app's so touched gets the keyboard.
     */
    private fun tap(
        windows: () -> List<View>,
        label: String,
        prefix: Boolean = false,
        quietly: Boolean = false,
        holdMs: Long = 60,
        dx: Float = 0f,
        dy: Float = 0f,
    ): Boolean {
        val shown = { windows().asReversed().firstNotNullOfOrNull { root -> find(root) { it == label || prefix && it.startsWith(label) } } }
        // What is not shown yet is waited for a while, as a user waits for it to come.
        if (!quietly) settle(timeoutMs = 5_000) { shown() != null }
        var view = shown()
        if (view == null && !quietly) println("  Nothing shows \"$label\"")
        val whole = Rect()
        if (view != null && !(view.getGlobalVisibleRect(whole) && whole.width() == view.width && whole.height() == view.height)) {
            // Not shown whole (off the screen, or cut by its list or the screen's edge): the user scrolls it into view
            // first, and looks again, as what the scroll brought in may be shown anew.
            view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
            quiet()
            view = shown()
        }
        view?.let { touch(it, windows(), ::pass, holdMs, dx, dy) }
        settle()
        if (view is EditText && view.isFocused && view !== editor && view.rootView !== host.window.decorView) bind(view)
        return view != null
    }

    /** The topmost match: children are searched last drawn first. */
    private fun find(root: View, matches: (String) -> Boolean): View? {
        if (!root.isShown) return null
        val labels = listOfNotNull(root.contentDescription, (root as? TextView)?.text, (root as? EditText)?.hint)
        if (labels.any { matches(it.toString()) }) return root
        if (root !is ViewGroup) return null
        return (root.childCount - 1 downTo 0).firstNotNullOfOrNull { find(root.getChildAt(it), matches) }
    }

    /** The texts [windows] show, window by window; an empty field shows its hint in brackets, and a row of keys a-z, 0-9 as one. */
    private fun screen(windows: List<View>): String =
        windows.joinToString(" ‖ ") { texts(it).joinToString(" | ") }.replace(Regex("(?<=(^| )[a-z0-9]) \\| (?=[a-z0-9]( |$))"), " ")

    private fun texts(root: View): List<String> = when {
        !root.isShown -> emptyList()
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        root is EditText && root.text.isEmpty() -> listOfNotNull(root.hint?.let { "[$it]" })
        root is TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
        else -> emptyList()
    }

    /** Where each shown view stands on the screen: a list on the move changes it. */
    private fun places(root: View): List<Int> = if (!root.isShown) emptyList() else IntArray(2).also(root::getLocationOnScreen).toList() +
        (root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { places(group.getChildAt(it)) } }.orEmpty()

    private fun fields(root: View? = null): List<EditText> = when {
        root == null -> appWindows().flatMap(::fields)
        !root.isShown -> emptyList()
        root is EditText -> listOf(root)
        root is ViewGroup -> (0 until root.childCount).flatMap { fields(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** Runs the main looper, its clock keeping pace, until [done]; engine and network results arrive there. */
    private fun settle(timeoutMs: Long = 30_000, done: () -> Boolean = { true }): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            tick(20)
            if (done()) return true
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(20)
        }
    }

    /**
     * Runs the main looper for [ms] of its clock, and the system's part: what the app asked of it meanwhile, and a frame of
     * each window that changed, which moves on what moves by itself as it is drawn (a flung list, its edge's stretch).
     */
    private fun tick(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        device.follow()
        for (window in WindowManagerGlobal.getInstance().windowViews) {
            if (!window.isShown || !window.isDirty || window.width == 0 || window.height == 0) continue
            if (frame.width != window.width || frame.height != window.height) frame = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(frame))
        }
    }

    /** Lets [ms] go by on the app's clock, keeping pace with the real one. */
    private fun pass(ms: Long) {
        val end = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < end) {
            tick(minOf(20, end - SystemClock.uptimeMillis()))
            Thread.sleep(20)
        }
    }

    /**
     * Settles until both screens and the editor have stayed the same for 1.5 s of the app's clock, longer than the
     * app's own short waits (a split send's next line follows its last within that).
     */
    private fun quiet() {
        var last = ""
        var since = SystemClock.uptimeMillis()
        settle {
            val windows = listOf(appWindows(), keys())
            val now = windows.joinToString("") { screen(it) } + editor.text + windows.flatten().flatMap(::places)
            if (now != last) {
                last = now
                since = SystemClock.uptimeMillis()
            }
            SystemClock.uptimeMillis() - since > 1_500
        }
    }

    private companion object {
        val OVERLAYS = mapOf("help" to "帮回", "opening" to "开场白", "phrases" to "常用语", "emoji" to "表情", "settings" to "设置")

        /** Editors of other apps by kind, as their input types; 0 keeps an EditText's own (multi-line text). */
        val FIELDS = mapOf(
            "text" to 0,
            "send" to InputType.TYPE_CLASS_TEXT,
            "password" to (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD),
            "number" to InputType.TYPE_CLASS_NUMBER,
            "email" to (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
        )
    }
}

/**
 * The keyboard's end of the editor's connection, as the system hands it over: sendKeyEvent answers true once the event
 * is sent, where the editor's own BaseInputConnection answers false.
 */
private class SystemInputConnection(target: InputConnection) : InputConnectionWrapper(target, false) {
    override fun sendKeyEvent(event: KeyEvent): Boolean {
        super.sendKeyEvent(event)
        return true
    }
}
