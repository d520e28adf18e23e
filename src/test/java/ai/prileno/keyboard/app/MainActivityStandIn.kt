package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.BackendEnvironment
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.backend.BackendStandIn

/**
 * What the MainActivity tests share: the backend stand-in behind the base-URL setting, and the
 * activity driven through its own views (found by text, description or hint) and its main looper.
 */
abstract class MainActivityStandIn {
    protected val standIn = BackendStandIn().start().also { System.setProperty(BackendEnvironment.BASE_URL_PROPERTY, it.baseUrl.toString()) }
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val prefs = AppPrefs.prefs(app)
    protected val api: AgentKeyboardApiClient = app.agentKeyboardApiClient(BackendEnvironment.Prod)
    protected lateinit var activity: MainActivity

    @After
    fun stopStandIn() {
        System.clearProperty(BackendEnvironment.BASE_URL_PROPERTY)
        standIn.close()
    }

    /** Signs in through the API, as a finished sign-in would leave it; onboarding done unless asked. */
    protected fun signIn(phone: String = "+8613800000001", onboarded: Boolean = true): AuthSession {
        val session = api.verifyPhoneCode(phone, checkNotNull(api.requestPhoneCode(phone).debugCode))
        check(AndroidAuthSessionStore(prefs).save(session))
        prefs.edit().putBoolean(AppPrefs.KEY_ONBOARDING_COMPLETED, onboarded).apply()
        return session
    }

    protected fun launch(action: String? = null, extras: Map<String, String> = emptyMap()) {
        val intent = Intent(app, MainActivity::class.java).setAction(action)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Idles the main looper until [condition] holds; background work comes back through it. */
    protected fun awaitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what; shown: ${shownTexts()}")
            Thread.sleep(20)
        }
    }

    /** Shown views whose text, description or hint is [label]: the activity's, then a showing dialog's. */
    protected fun views(label: String): List<View> = shownViews().filter { view ->
        view.contentDescription?.toString() == label ||
            (view as? TextView)?.text?.toString() == label || (view as? EditText)?.hint?.toString() == label
    }

    protected fun view(label: String): View? = views(label).firstOrNull()

    protected fun await(label: String): View {
        awaitUntil(label) { view(label) != null }
        return view(label)!!
    }

    /** Waits for the view, then clicks it or the nearest parent that takes clicks. */
    protected fun click(label: String, index: Int = 0) {
        awaitUntil(label) { views(label).size > index }
        generateSequence(views(label)[index]) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun type(hint: String, text: String) {
        (await(hint) as EditText).setText(text)
    }

    private fun shownViews(): List<View> =
        (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
            .flatMap(::descendants).filter { it.isShown }

    private fun shownTexts() = shownViews().mapNotNull { (it as? TextView)?.text?.toString() ?: it.contentDescription?.toString() }

    private fun descendants(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { descendants(group.getChildAt(it)) } } ?: emptyList())
}
