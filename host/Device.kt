// The system around the app, for the start (host/Start.kt): the host's part.
package host

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ClipData
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.WindowManagerGlobal
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputMethodManager

/**
 * The system's part around the app, as a device plays it: the app's activities, the last one started on top, each
 * created and resumed, reached by new intents, recreated and finished as the app asks; the windows (dialogs and popups)
 * shown over a screen; and the system screens the app opens, where the user does their part: the input-method settings
 * (the keyboard is turned on), the input-method picker (it is chosen) and the photo picker (answered by [answerPick]).
 */
internal class Device(private val app: Application, private val ime: InputMethodInfo, private val note: (String) -> Unit) {
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val stopped = mutableSetOf<ActivityController<out Activity>>()
    private var focused: Activity? = null
    private var pick: Pair<Activity, Intent>? = null

    /** The app's activity on top: its screen is the one printed and tapped. */
    val top: Activity? get() = activities.lastOrNull()?.get()

    /** Starts an activity as the system does for [intent]: this app's own, or a system screen. */
    fun start(intent: Intent) {
        val component = intent.component
        when {
            component?.packageName == app.packageName -> open(intent, component.className)
            intent.action == Settings.ACTION_INPUT_METHOD_SETTINGS -> aside("input-method settings: the keyboard is turned on") {
                shadowOf(app.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(listOf(ime))
            }
            intent.action == MediaStore.ACTION_PICK_IMAGES || intent.action == Intent.ACTION_GET_CONTENT -> top?.let {
                pick = it to intent
                activities.lastOrNull()?.let(::cover)
                note("system: photo picker (photo FILE… picks, photo alone cancels)")
            }
            else -> note("system: ${intent.action ?: intent} ${intent.dataString.orEmpty()} (not played here)")
        }
    }

    /** The user closes the app, its activities going, and opens it again from its launcher icon ([launch]). */
    fun relaunch(launch: Intent) {
        activities.asReversed().forEach { it.get().finish(); close(it) }
        activities.clear()
        start(launch)
    }

    /** Plays what the app asked of the system since the last look. */
    fun follow() {
        generateSequence { shadowOf(app).nextStartedActivity }.forEach(::start)
        if (ImePicker.shown) {
            ImePicker.shown = false
            aside("input-method picker: the keyboard is chosen") {
                Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, ime.id)
            }
        }
        activities.filter { it.get().isFinishing }.forEach { finished ->
            val wasTop = finished === activities.last()
            activities.remove(finished)
            close(finished)
            if (wasTop) activities.lastOrNull()?.let(::uncover)
        }
        val current = activities.lastOrNull()
        if (current != null && current !in stopped && current.get() !== focused) {
            current.windowFocusChanged(true)
            focused = current.get()
        }
    }

    /** Answers the pending photo pick with [uris], or cancels it when there are none; false when none is pending. */
    fun answerPick(uris: List<Uri>): Boolean {
        val (requester, request) = pick ?: return false
        pick = null
        val data = uris.firstOrNull()?.let { first ->
            Intent().setData(first).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).apply {
                if (uris.size > 1) clipData = ClipData.newRawUri("", first).also { clip -> uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) } }
            }
        }
        shadowOf(requester).receiveResult(request, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        activities.firstOrNull { it.get() === requester }?.let(::uncover)
        return true
    }

    /** The shown windows made for [screens] (activities, or the keyboard's service), bottom first: their own, dialogs, popups. */
    fun windows(vararg screens: Context): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { root ->
        root.isShown && screens.any { it is Activity && it.window.peekDecorView() === root || it === owner(root.context) }
    }

    private fun owner(context: Context): Context =
        if (context is Activity || context is Service || context !is ContextWrapper || context.baseContext == null) context else owner(context.baseContext)

    private fun open(intent: Intent, className: String) {
        val index = activities.indexOfLast { it.get().javaClass.name == className }
        if (index >= 0 && intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            activities.subList(index + 1, activities.size).onEach { it.get().finish(); close(it) }.clear()
        }
        val current = activities.lastOrNull()
        val singleTop = intent.flags and (Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 ||
            app.packageManager.getActivityInfo(intent.component!!, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
        if (current != null && current.get().javaClass.name == className && singleTop) {
            current.newIntent(intent)
            uncover(current)
            return
        }
        current?.let(::cover)
        @Suppress("UNCHECKED_CAST")
        activities += Robolectric.buildActivity(Class.forName(className) as Class<Activity>, intent).setup()
    }

    /** A system screen over the app's: the app pauses and stops, the user does [what] there, and the app comes back. */
    private fun aside(what: String, action: () -> Unit) {
        activities.lastOrNull()?.let(::cover)
        action()
        note("system: $what")
        activities.lastOrNull()?.let(::uncover)
    }

    private fun cover(controller: ActivityController<out Activity>) {
        if (stopped.add(controller)) controller.pause().stop()
        focused = null
    }

    private fun close(controller: ActivityController<out Activity>) {
        if (stopped.remove(controller)) controller.destroy() else controller.pause().stop().destroy()
    }

    private fun uncover(controller: ActivityController<out Activity>) {
        if (stopped.remove(controller)) controller.restart().resume()
    }
}

/** The input-method picker is a system screen: showing it is noted here, and [Device.follow] plays the user's choice. */
@Implements(InputMethodManager::class)
class ImePicker : ShadowInputMethodManager() {
    @Implementation
    protected fun showInputMethodPicker() {
        shown = true
    }

    companion object {
        @JvmStatic
        var shown = false
    }
}
