/*
 * Robolectric tests that reach features from the keyboard and check the outcome in the editor or
 * the view tree: a help reply from clipboard text, the membership overlay when credits run out,
 * emoji search, phrase insertion, fuzzy pinyin and delivery of adoption events. They use the
 * ImeServiceHost helpers tap, view, settle and awaitEngine, and give settle the condition each
 * step waits for. Each test instance starts its own BackendStandIn; signIn points the backend at
 * it through a system property, which is cleared after each test.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.adoption.AdoptionDeliveryScope
import ai.prileno.keyboard.app.adoption.AdoptionDrainWorkerRuntime
import ai.prileno.keyboard.app.adoption.AndroidAdoptionRemoteDrainPolicy
import ai.prileno.keyboard.core.AdoptionBatchRequest
import ai.prileno.keyboard.core.AdoptionReceiptDisposition
import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.BackendEnvironment
import ai.prileno.keyboard.core.ProductAnalyticsClientPolicy
import ai.prileno.keyboard.rime.ShadowFileOs
import android.content.ClipData
import android.content.ClipboardManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.view.MotionEvent
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.backend.BackendStandIn

/** The overlays and background work, reached from the keyboard, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileOs::class])
class AgentKeyboardImeServiceOverlayTest : ImeServiceHost() {
    /**
     * A var, so a test can swap in a server with other settings.
     */
    private var standIn = BackendStandIn().start()
    private val prefs = AppPrefs.prefs(service)

    @After
    fun stopStandIn() {
        // Clears the base URL that signIn set, then stops the server.
        System.clearProperty(BackendEnvironment.BASE_URL_PROPERTY)
        standIn.close()
    }

    @Test
    fun aHelpReplyFromClipboardTextStreamsIntoTheEditor() {
        signIn()
        helpReplyToClipboardText("周末有空一起去看展吗")

        // The expected text goes through the reply formatter, so it matches what the editor
        // receives in the default punctuation mode.
        settle { editor.text.toString() == reply("😏 关于「周末有空一起去看展吗」，撩人调侃地说：我一直在听。") }
    }

    @Test
    fun withoutCreditsTheHelpReplyOpensTheMembershipOverlay() {
        standIn.close()
        // A server granting no daily free units, so the reply can't be paid for.
        standIn = BackendStandIn(dailyFreeUnits = 0).start()
        signIn()
        helpReplyToClipboardText("明天见")

        settle { view("年卡") != null }
        // The membership overlay appears and nothing reaches the editor.
        assertEquals("", editor.text.toString())
    }

    @Test
    fun theEmojiPanelInsertsASearchedEmoji() {
        startEditor()
        tap("表情")
        tap("表情搜索框")
        "cat".forEach { tap(it.toString()) }
        settle { view("cat face") != null }

        tap("cat face")

        settle { editor.text.toString() == "🐱" }
    }

    @Test
    fun aPhraseIsInsertedFromThePhraseOverlay() {
        // Saved to storage before the editor starts, so entering the overlay loads it.
        PhraseLibraryStore(service).createItem("收到，我马上看。", emptyList())
        startEditor()
        tap("常用语")
        settle { view("收到，我马上看。") != null }

        // The phrase item acts on raw touch events, so the test sends a down and an up rather than
        // a click.
        press("收到，我马上看。")

        settle { editor.text.toString() == "收到，我马上看。" }
    }

    @Test
    fun fuzzyPinyinChosenInTheSettingsOverlayReachesTheEngine() {
        startEditor()
        awaitEngine()
        tap("设置")
        tap("模糊拼音")
        tap("开启")
        tap("关闭")
        // The engine is awaited again after the settings change, before typing.
        awaitEngine()

        // With s and sh alike, "si" offers what only "shi" spells.
        "si".forEach { tap(it.toString()) }

        settle { texts().contains("是") }
    }

    @Test
    fun anInsertedReplyProducesAdoptionEventsTheStandInReceives() {
        val session = signIn()
        val environment = service.backendEnvironment()
        // Analytics delivery is enabled for the next hour, so the drain is allowed to send.
        AndroidAdoptionRemoteDrainPolicy(prefs).update(
            environment.name,
            ProductAnalyticsClientPolicy(enabled = true, expiresAt = Instant.now().plusSeconds(3_600).toString()),
        )
        val connectivity = checkNotNull(service.getSystemService(ConnectivityManager::class.java))
        // Marks the active network as having validated internet access.
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            },
        )
        helpReplyToClipboardText("晚上吃什么")
        settle { editor.text.toString() == reply("😏 关于「晚上吃什么」，撩人调侃地说：我一直在听。") }

        val store = (service.application as AgentKeyboardApplication).adoptionDrainProcess().store
        val scope = AdoptionDeliveryScope(environment, session.user.id)
        settle { store.pendingCount(scope) > 0 }
        // Up to 50 queued items are copied before the drain, to be sent again afterwards.
        val pending = store.peekReady(scope, 50, Long.MAX_VALUE).map { it.item }
        // The app's own WorkManager drain may hold the lease already; either way the outbox empties.
        AdoptionDrainWorkerRuntime.run(service.application, store.readScheduleSnapshot().token())
        settle { store.pendingCount(scope) == 0 }

        // The stand-in already holds each of them: sent again, they come back as duplicates.
        val receipts = service.apiClient(environment).reportAdoptionEvents(session, AdoptionBatchRequest(pending)).receipts
        assertTrue(receipts.isNotEmpty())
        // Every receipt must come back as Duplicate.
        assertEquals(receipts.map { AdoptionReceiptDisposition.Duplicate }, receipts.map { it.disposition })
    }

    /**
     * Points the Prod environment at the local server, signs in with the debug code the server
     * returns, saves the session and marks onboarding done.
     */
    private fun signIn(phone: String = "+8613800000001"): AuthSession {
        System.setProperty(BackendEnvironment.BASE_URL_PROPERTY, standIn.baseUrl.toString())
        val api = service.apiClient(BackendEnvironment.Prod)
        val session = api.verifyPhoneCode(phone, checkNotNull(api.requestPhoneCode(phone).debugCode))
        check(AndroidAuthSessionStore(prefs).save(session))
        prefs.edit().putBoolean(AppPrefs.KEY_ONBOARDING_COMPLETED, true).apply()
        return session
    }

    /** Copies the other person's message, opens the help reply and picks the first template. */
    private fun helpReplyToClipboardText(message: String) {
        checkNotNull(service.getSystemService(ClipboardManager::class.java)).setPrimaryClip(ClipData.newPlainText("", message))
        startEditor()
        tap("帮回")
        settle { view(message) != null && view("撩人调侃") != null }
        tap("撩人调侃")
    }

    /** A reply as the editor receives it, in the default punctuation mode. */
    private fun reply(text: String): String =
        GeneratedTextPunctuationFormatter.formatFinalText(text, AppPrefs.DEFAULT_PUNCTUATION_MODE)

    /** A finger's tap: down and up on the view, for views that act on touches alone. */
    private fun press(description: String) {
        val target = checkNotNull(view(description))
        val now = SystemClock.uptimeMillis()
        // Both events land at (1, 1), 50 ms apart, well inside the 340 ms hold that would start a
        // long press on a phrase.
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        target.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        settle()
    }
}
