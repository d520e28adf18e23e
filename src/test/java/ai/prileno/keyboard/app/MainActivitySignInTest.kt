/*
 * Exercises MainActivity's own screens against a BackendStandIn: phone sign-in with a wrong and
 * then the right code, session refresh, skipping onboarding, reordering templates, tagged phrases
 * and support feedback. Each test sets up state first, through the API client or the app's stores.
 * It then launches the activity and drives it only through labelled views. Outcomes are checked on
 * screen and in the backend or the SharedPreferences-based stores. Waiting means idling the main
 * looper until a condition holds, since network results come back on it.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.BackendEnvironment
import ai.prileno.keyboard.core.HelpReplyServerFrame
import ai.prileno.keyboard.core.HelpReplyStartFrame
import ai.prileno.keyboard.core.HelpReplyStreamListener
import ai.prileno.keyboard.core.HelpReplyWebSocketClient
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.CheckBox
import android.widget.EditText
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** MainActivity's own screens against the backend stand-in: sign-in, onboarding, templates, phrases, feedback. */
@RunWith(RobolectricTestRunner::class)
class MainActivitySignInTest : MainActivityStandIn() {
    @Test
    fun signInWithTheStandInsCodeReachesHomeWithStatsAfterAWrongCodeShowsTheFieldError() {
        // The account already has one generated reply, so home's stats come from the backend.
        generateOneReply(signIn("+8613800000011").also { AndroidAuthSessionStore(prefs).clear() })
        launch()
        type("手机号", "13800000011")
        click("获取验证码")
        await("验证码")
        // The screen does not show the stand-in's code: the test asks for it again, which issues the latest one.
        val code = checkNotNull(api.requestPhoneCode("+8613800000011").debugCode)
        // Picks a code sure to differ from the real one: if the real code is 000000 the wrong one
        // is 111111, otherwise it is 000000.
        type("验证码", if (code == "000000") "111111" else "000000")
        click("登录")
        // The error is read from the EditText's own error property, not from a toast.
        awaitUntil("the code error") { (view("验证码") as? EditText)?.error?.toString() == "验证码不正确。" }

        type("验证码", code)
        click("登录")
        // Home's label counts the one reply generated at the start of the test.
        await("帮你回 1 次")
        assertEquals("+8613800000011", AndroidAuthSessionStore(prefs).read()?.user?.phoneE164)
    }

    @Test
    fun anExpiringSessionIsRefreshedOnceAndARefusedRefreshSignsOut() {
        val session = signIn()
        val store = AndroidAuthSessionStore(prefs)
        // The resolver refreshes through this lambda, which calls the backend with whatever
        // session it is handed.
        val resolver = AndroidAuthSessionResolver(store) { api.refreshSession(it) }

        // Passing the session's own access expiry as the current time makes it count as expiring,
        // so the resolver refreshes it and stores the result.
        val refreshed = checkNotNull(resolver.resolveForApi(session.accessExpiresAt))
        assertNotEquals(session.accessToken, refreshed.accessToken)
        assertEquals(refreshed.accessToken, store.read()?.accessToken)

        // The first session's refresh token is spent: refused, it signs the app out.
        check(store.save(session))
        // The refused refresh yields null and also empties the store.
        assertNull(resolver.resolveForApi(session.accessExpiresAt))
        assertNull(store.read())
    }

    @Test
    fun skippingOnboardingCompletesIt() {
        signIn(onboarded = false)
        launch()
        // Skipping the template picker leads on to the keyboard step, whose skip ends onboarding.
        click("跳过选模板")
        await(AndroidOnboardingPlan.titleFor(AndroidOnboardingPhase.KeyboardSettings))
        click("跳过引导")
        // The flag is checked before the home screen is awaited; click has already idled the main
        // looper once.
        assertTrue(prefs.getBoolean(AppPrefs.KEY_ONBOARDING_COMPLETED, false))
        await("回复模板")
    }

    @Test
    fun aTemplateReorderIsSavedAndTheKeyboardsCachedSnapshotFollows() {
        val session = signIn()
        // The visible order before the change, read in the same form as the check below.
        val shown = TemplateLayoutEditor.from(api.templateLayout(session)).visibleItems
        launch(AndroidKeyboardSettingsIntentPlan.ACTION_OPEN_TEMPLATE_LAYOUT)
        // Moves the first shown template a place on, as the grid's accessibility action does.
        (await("${shown[0].emoji} ${shown[0].displayName}，显示中").parent as View).performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null)
        // For shown = [A, B, C, …] the expected order is [B, A, C, …]: only the first two swap.
        val expected = listOf(shown[1], shown[0]).map { it.templateId } + shown.drop(2).map { it.templateId }
        awaitUntil("the saved order") {
            TemplateLayoutEditor.from(api.templateLayout(session)).visibleItems.map { it.templateId } == expected
        }
        // The keyboard's template cache is keyed by user id and environment name; Prod matches the
        // environment of the test base's api client.
        val scope = HelpReplyTemplateCacheScope(session.user.id, BackendEnvironment.Prod.name)
        awaitUntil("the keyboard's snapshot") {
            // Only the first expected.size ids are compared, so the cached snapshot may hold more
            // items than the visible ones.
            HelpReplyTemplateSnapshotStore(prefs).load(scope)?.items?.map { it.id }?.take(expected.size) == expected
        }
    }

    @Test
    fun aPhraseAddedWithATagIsListedUnderIt() {
        signIn()
        launch()
        click("常用语")
        type("新标签", "工作")
        click("添加标签")
        await("删除标签 工作")
        type("输入常用语", "收到，马上处理")
        // The new tag now appears twice; index 1 tags the draft, and index 0, clicked below,
        // filters the list by it.
        click("工作", index = 1)
        click("添加")
        await("收到，马上处理")
        click("工作", index = 0)
        // The phrase stays listed once the list is filtered to that tag.
        assertTrue(view("收到，马上处理") != null)
    }

    @Test
    fun editingAPhraseLoadsItsTextAndTagsAndSavesThem() {
        signIn()
        // The tags and the phrase are created directly in the store before launch, so the screen
        // opens with them.
        val store = PhraseLibraryStore(app)
        val work = store.createTag("工作", null)
        val home = store.createTag("家里", null)
        store.createItem("收到", listOf(work.id))
        launch()
        click("常用语")
        click("编辑 收到")
        assertEquals("收到", (await("输入常用语") as EditText).text.toString())
        type("输入常用语", "收到，马上处理")
        // The draft's tag chips come after the filter's; 工作 came with the phrase, 家里 is added.
        click("家里", index = 1)
        click("保存")
        await("编辑 收到，马上处理")
        // single() also proves the edit replaced the phrase instead of adding a second one.
        val item = store.loadViewData().items.single()
        assertEquals("收到，马上处理", item.text)
        // Compared as sets, so the order in which tag ids are stored does not matter.
        assertEquals(setOf(work.id, home.id), item.tagIds.toSet())
    }

    @Test
    fun theFeedbackDraftOutlivesChoosingACategory() {
        signIn()
        launch(AndroidKeyboardSettingsIntentPlan.ACTION_OPEN_SUPPORT_FEEDBACK)
        type("遇到了什么问题，或者想要什么功能？", "想要更多模板")
        type("联系方式（选填）", "wx123")
        (await("附带诊断日志（不含输入内容）") as CheckBox).performClick()
        click("功能建议")
        assertEquals("wx123", (await("联系方式（选填）") as EditText).text.toString())
        // Choosing a category kept the contact text, and the checkbox is left unchecked.
        assertTrue(!(await("附带诊断日志（不含输入内容）") as CheckBox).isChecked)
        click("提交")
        awaitUntil("the notice") { ShadowToast.getTextOfLatestToast() == "已收到反馈，谢谢你！" }
        // With the box unchecked the backend still records one attachment, of 0 bytes.
        assertEquals(listOf(0), standIn.receivedFeedbackAttachmentBytes)
    }

    @Test
    fun feedbackReachesTheStandInWithItsAttachment() {
        signIn()
        launch(AndroidKeyboardSettingsIntentPlan.ACTION_OPEN_SUPPORT_FEEDBACK)
        type("遇到了什么问题，或者想要什么功能？", "候选词有时不出现")
        click("提交")
        awaitUntil("the notice") { ShadowToast.getTextOfLatestToast() == "已收到反馈，谢谢你！" }
        // Left at its default, the form sends exactly one attachment, and it has content.
        assertEquals(1, standIn.receivedFeedbackAttachmentBytes.size)
        assertTrue(standIn.receivedFeedbackAttachmentBytes.single() > 0)
    }

    /**
     * Produces one finished reply for the account over the help-reply WebSocket, blocking the test
     * thread until a Final frame arrives.
     */
    private fun generateOneReply(session: AuthSession) {
        val done = CountDownLatch(1)
        val template = api.templates(session).items.first().id
        HelpReplyWebSocketClient(BackendEnvironment.Prod.defaultBaseUrl, AndroidClientBuildMetadataProvider(app).current()).start(
            session,
            HelpReplyStartFrame("preset", UUID.randomUUID().toString(), "今天加班好累", template, "single"),
            object : HelpReplyStreamListener {
                // Only a Final frame releases the latch; failures and closing are ignored, so they
                // show up as the timeout below.
                override fun onFrame(frame: HelpReplyServerFrame) { if (frame is HelpReplyServerFrame.Final) done.countDown() }
                override fun onFailure(error: Throwable) = Unit
                override fun onClosed() = Unit
            },
        )
        // check throws IllegalStateException if no Final frame came within 10 seconds.
        check(done.await(10, TimeUnit.SECONDS))
    }
}
