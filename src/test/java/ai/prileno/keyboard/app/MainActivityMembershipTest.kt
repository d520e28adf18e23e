/*
 * Drives MainActivity's membership paywall, the Alipay purchase proxy activity and the update
 * check against a BackendStandIn. The tests find views by label, click them and idle the main
 * looper through the helpers of MainActivityStandIn. Each test first signs in through the API so
 * the activity opens signed in, then launches the activity, sometimes with an intent action and
 * extras. Paying here ends with the cancelled toast and a membership still reported as "free".
 * Analytics events are checked with awaitUntil because they reach the backend in the background.
 */
package ai.prileno.keyboard.app

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** MainActivity's membership and update jobs against the backend stand-in: paywalls, an unpaid purchase, and the update check. */
@RunWith(RobolectricTestRunner::class)
class MainActivityMembershipTest : MainActivityStandIn() {
    /**
     * Tags that the paywall's plan views carry; findViewWithTag looks each one up by this exact
     * string.
     */
    private val plans = listOf("weekly", "monthly", "yearly", "lifetime")

    /**
     * single throws if no showing dialog, or more than one, is open; the lookup itself returns
     * null when no view carries the tag.
     */
    private fun paywallPlan(planId: String) =
        ShadowDialog.getShownDialogs().single { it.isShowing }.window!!.decorView.findViewWithTag<View>(planId)

    @Test
    fun thePaywallFromHomeListsTheCatalogsPlansAndPayingEndsUnpaid() {
        val session = signIn()
        launch()
        click("打开会员页")
        await("会员套餐")
        assertTrue(plans.all { paywallPlan(it) != null })
        // Comparing with a one-element list means paywall_viewed is the only event received so
        // far, not merely one of them.
        awaitUntil("paywall_viewed at the stand-in") { standIn.receivedAnalyticsEvents == listOf("paywall_viewed") }

        click("支付宝支付")
        awaitUntil("the cancelled notice") { ShadowToast.getTextOfLatestToast() == "支付已取消。" }
        // Asked of the backend directly rather than of the screen, so the membership state comes
        // from the server's own record.
        assertEquals("free", api.credits(session).membership?.accessState)
        awaitUntil("purchase_started at the stand-in") { "purchase_started" in standIn.receivedAnalyticsEvents }
    }

    @Test
    fun theKeyboardsPurchaseProxyPaysTheShownPlanAndEndsUnpaid() {
        signIn()
        launch()
        await("打开会员页")
        // The snapshot the app published is the one the keyboard renders its plans from.
        val snapshot = (activity.membershipUiState as MainActivity.MembershipUiState.Ready).snapshot
        // Builds the intent the keyboard would send: the source, the published snapshot's id and
        // that snapshot's first product.
        val intent = AlipayPurchaseProxyActivity.intent(app, "keyboard_settings", snapshot.displaySnapshotID, snapshot.products.first())
        val proxy = Robolectric.buildActivity(AlipayPurchaseProxyActivity::class.java, intent).setup().get()
        // Nothing is clicked here; the wait covers everything the proxy does between setup and
        // finishing itself.
        awaitUntil("the proxy's end") { proxy.isFinishing }
        assertEquals("支付已取消。", ShadowToast.getTextOfLatestToast())
        awaitUntil("purchase_started at the stand-in") { "purchase_started" in standIn.receivedAnalyticsEvents }
    }

    @Test
    fun openMembershipWithAPlanIdPreselectsIt() {
        signIn()
        launch(
            AndroidKeyboardSettingsIntentPlan.ACTION_OPEN_MEMBERSHIP,
            mapOf(
                AndroidKeyboardSettingsIntentPlan.EXTRA_MEMBERSHIP_SOURCE to "keyboard_settings",
                AndroidKeyboardSettingsIntentPlan.EXTRA_MEMBERSHIP_SELECTED_PLAN_ID to "monthly",
            ),
        )
        await("会员套餐")
        // Filtering all four plans by isSelected proves that monthly is selected and that no other
        // plan stayed selected alongside it.
        assertEquals(listOf("monthly"), plans.filter { paywallPlan(it).isSelected })
    }

    @Test
    fun theUpdateCheckFromSettingsReportsNoUpdate() {
        signIn()
        launch()
        click("设置")
        click("检查更新")
        awaitUntil("the notice") { ShadowToast.getTextOfLatestToast() == "当前已是最新版本。" }
    }
}
