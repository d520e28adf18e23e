/*
 * Runs the adoption drain inside AgentKeyboardApplication against a BackendStandIn. A signed-in
 * user's events go into the app's outbox, and AdoptionDrainWorkerRuntime then runs as a worker
 * would. A run with the remote drain policy off leaves the batch pending and the schedule empty.
 * After the policy is switched on for the environment, the next run uploads the batch. Before any
 * run, the active network is given internet and validated capabilities in Robolectric's
 * ConnectivityManager.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.app.AgentKeyboardApplication
import ai.prileno.keyboard.app.AndroidAuthSessionStore
import ai.prileno.keyboard.app.AppBuildConfig
import ai.prileno.keyboard.app.AppPrefs
import ai.prileno.keyboard.core.AdoptionBatchRequest
import ai.prileno.keyboard.core.AdoptionCandidate
import ai.prileno.keyboard.core.AdoptionEventContext
import ai.prileno.keyboard.core.AdoptionImeSurface
import ai.prileno.keyboard.core.AdoptionOriginClient
import ai.prileno.keyboard.core.AdoptionPresentationKind
import ai.prileno.keyboard.core.AdoptionReceiptDisposition
import ai.prileno.keyboard.core.AdoptionSessionTracker
import ai.prileno.keyboard.core.AdoptionTaskType
import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.BackendEnvironment
import ai.prileno.keyboard.core.ClientBuildMetadata
import ai.prileno.keyboard.core.ProductAnalyticsClientPolicy
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = AgentKeyboardApplication::class)
class AndroidAdoptionDrainProcessTest {
    private val standIn = BackendStandIn().start()
    private val app = RuntimeEnvironment.getApplication() as AgentKeyboardApplication
    private val prefs = AppPrefs.prefs(app)
    /**
     * The API client, the delivery scope and the drain policy below all use this one environment.
     */
    private val environment = AppBuildConfig.resolveBackendEnvironment(null)

    @After
    fun stop() {
        System.clearProperty(BackendEnvironment.BASE_URL_PROPERTY)
        standIn.close()
    }

    @Test
    fun aPendingBatchIsUploadedOnlyOnceTheRemoteDrainPolicyIsOn() {
        System.setProperty(BackendEnvironment.BASE_URL_PROPERTY, standIn.baseUrl.toString())
        val connectivity = checkNotNull(app.getSystemService(ConnectivityManager::class.java))
        val validated = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // The capabilities are attached to whichever network is currently active.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        val api = AgentKeyboardApiClient(
            environment.defaultBaseUrl,
            ClientBuildMetadata("android", "direct", "ai.prileno.keyboard", "1.0.16", 20, "a".repeat(64)),
        )
        val phone = "+8613800000002"
        // Signs in with the code the backend returns as debugCode, then saves the session where
        // the app reads it.
        val session = api.verifyPhoneCode(phone, checkNotNull(api.requestPhoneCode(phone).debugCode))
        assertTrue(AndroidAuthSessionStore(prefs).save(session))

        // The application's own drain process, so its store and schedule are the ones the worker
        // runtime uses.
        val process = app.adoptionDrainProcess()
        val scope = AdoptionDeliveryScope(environment, session.user.id)
        val tracker = AdoptionSessionTracker(
            AdoptionTaskType.HelpReply,
            "request-1",
            "record-1",
            AdoptionOriginClient("1.0.16", "20", "direct", "session-1"),
            AdoptionEventContext(replyCountMode = "single"),
            AdoptionImeSurface.HelpReply,
        )
        // Only the final-result events, with no commit or impression.
        val items = tracker.receiveFinalResult(1, AdoptionPresentationKind.HostInput, listOf(AdoptionCandidate("c0", 0))).items
        val now = System.currentTimeMillis()
        // Appended at the wall-clock time, the same time peekReady is asked at below.
        val appended = process.store.appendAndUpdateOpeningResume(scope, items, AdoptionOpeningResumeMutation.None, now)
        // Hands the append's permit to the process; without it no schedule would exist for
        // drainOnce to read.
        process.publishSchedulePermit(checkNotNull(appended.schedulePermit))
        // Remembers exactly which items are pending, to compare counts and to resend them at the
        // end.
        val pending = process.store.peekReady(scope, 50, now).map { it.item }

        // With the policy off the drain run parks the batch: it stays, and the schedule idles.
        drainOnce(process)
        assertEquals(pending.size, process.store.pendingCount(scope))
        // A null earliest due time means no drain is scheduled.
        assertEquals(null, process.store.readScheduleSnapshot().earliestDueAtMs)

        // Turning the policy on re-activates the scope, and the next run delivers the batch.
        AndroidAdoptionRemoteDrainPolicy(prefs).update(
            environment.name,
            ProductAnalyticsClientPolicy(enabled = true, expiresAt = Instant.now().plusSeconds(3_600).toString()),
        )
        drainOnce(process)
        // Zero pending shows every event was acknowledged.
        assertEquals(0, process.store.pendingCount(scope))
        // The stand-in already holds exactly these events.
        assertEquals(
            pending.map { AdoptionReceiptDisposition.Duplicate },
            api.reportAdoptionEvents(session, AdoptionBatchRequest(pending)).receipts.map { it.disposition },
        )
    }

    /** One AdoptionDrainWorker run for the queued schedule, as WorkManager would start it. */
    private fun drainOnce(process: AndroidAdoptionDrainProcess) {
        // Any decision other than Success fails the test; each run uses the token of the schedule
        // as it stands at that moment.
        assertEquals(
            AdoptionDrainWorkerDecision.Success,
            AdoptionDrainWorkerRuntime.run(app, process.store.readScheduleSnapshot().token()),
        )
    }
}
