package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.AndroidDiagnosticProcessRole
import ai.prileno.keyboard.app.AndroidOnboardingHelpReplyLaunchDecision
import ai.prileno.keyboard.app.AndroidWebSocketDiagnosticObserver
import ai.prileno.keyboard.app.AppBuildConfig
import ai.prileno.keyboard.app.AppPrefs
import ai.prileno.keyboard.app.CachedHelpReplyTemplateSnapshot
import ai.prileno.keyboard.app.HelpReplyTemplateCacheScope
import ai.prileno.keyboard.app.HelpReplyTemplateEmptyPresentation
import ai.prileno.keyboard.app.HelpReplyTemplateEmptyStatePlan
import ai.prileno.keyboard.app.HelpReplyTemplateSnapshotStore
import ai.prileno.keyboard.app.HelpReplyToastStyle
import ai.prileno.keyboard.app.SplitSendPreviewState
import ai.prileno.keyboard.app.helpreply.LocalHelpReplyAttemptIdentity
import ai.prileno.keyboard.app.hosttext.StripContent
import ai.prileno.keyboard.app.typing.FeatureHostContext
import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.AndroidClientContext
import ai.prileno.keyboard.core.ApiError
import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.BackendEnvironment
import ai.prileno.keyboard.core.HelpReplyOutcomePayload
import ai.prileno.keyboard.core.HelpReplyStartFrame
import ai.prileno.keyboard.core.HelpReplyStreamListener
import ai.prileno.keyboard.core.HelpReplyTemplate
import ai.prileno.keyboard.core.HelpReplyWebSocketClient
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Handler
import java.net.MalformedURLException
import java.util.UUID
import java.util.concurrent.ExecutorService
import okhttp3.WebSocket

internal class HelpReplyOverlayController(
    private val context: Context,
    private val worker: ExecutorService,
    private val mainHandler: Handler,
    private val sessionOrNull: () -> AuthSession?,
    private val apiClient: () -> AgentKeyboardApiClient,
    private val backendEnvironment: () -> BackendEnvironment,
    private val packageVersionName: () -> String,
    private val packageVersionCode: () -> String,
    private val sha256: (String) -> String,
) {
    private var onboardingHelpReplyAttemptId: String? = null
    private var seedOnboardingHelpReplySource: Boolean = false

    /**
     * Accepts the snapshot only for this app's own editor carrying the onboarding help-reply
     * marker. Onboarding must be unfinished, the text copied but no reply completed yet, and both
     * source text and attempt id must be non-blank.
     */
    private fun acceptsOnboardingHelpReplyEditorSnapshot(snapshot: OnboardingHelpReplyEditorSnapshot): Boolean {
        return snapshot.hostPackageName == context.packageName &&
            snapshot.privateImeOptions == "ai.prileno.keyboard.ONBOARDING_HELP_REPLY" &&
            !snapshot.onboardingCompleted &&
            snapshot.experienceState.copiedAtEpochMs != null &&
            snapshot.experienceState.replyCompletedAtEpochMs == null &&
            !snapshot.sourceText.isNullOrBlank() &&
            !snapshot.requestAttemptId.isNullOrBlank()
    }

    private fun applyOnboardingHelpReplyLaunchDecision(
        snapshot: OnboardingHelpReplyLaunchSnapshot,
        decision: AndroidOnboardingHelpReplyLaunchDecision,
    ) {
        val preferences = AppPrefs.prefs(context)
        if (decision.shouldClearLaunchFlag) {
            val editor = preferences.edit()
                .remove("onboarding_launch_help_reply")
                .remove("onboarding_launch_help_reply_requested_at")
            // The stored attempt id and in-memory onboarding state are dropped only when the
            // launch will not open. An opening launch keeps the persisted id, and the id is then
            // overwritten from the snapshot below.
            if (!decision.shouldOpenHelpReply) {
                editor.remove("onboarding_help_reply_attempt_id")
                onboardingHelpReplyAttemptId = null
                seedOnboardingHelpReplySource = false
            }
            editor.apply()
        }
        // This runs even when the launch flag is not cleared, so an open decision always rebinds
        // the attempt id and seeding choice.
        if (decision.shouldOpenHelpReply) {
            onboardingHelpReplyAttemptId = snapshot.requestAttemptId
            seedOnboardingHelpReplySource = decision.shouldSeedSource
        }
    }

    /**
     * Overlay templates come only from the stored snapshot, never from the network.
     */
    private fun helpReplyTemplatesForOverlay(): List<TemplateChoice> = storedTemplates()

    private fun helpReplyToastBackground(style: HelpReplyToastStyle): GradientDrawable {
        return GradientDrawable().apply {
            setColor(when (style) {
                // The info toast contrasts with the theme, using a light fill in dark mode and a
                // dark fill otherwise.
                HelpReplyToastStyle.Info -> if (uiColors.isDark) 0xebf4f7fb.toInt() else 0xe61d2733.toInt()
                HelpReplyToastStyle.Error -> 0xe6c0392b.toInt()
            })
            cornerRadius = this@HelpReplyOverlayController.dp(12).toFloat()
        }
    }

    /**
     * The pressed state must be added before the empty state set. StateListDrawable picks the
     * first match, and the empty set matches every state.
     */
    private fun helpReplySourceBackground(hasSource: Boolean): StateListDrawable {
        val strokeColor = helpReplySourceStrokeColor(hasSource)
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
                setColor(uiColors.KEY_PRESSED)
                cornerRadius = this@HelpReplyOverlayController.dp(5).toFloat()
                setStroke(this@HelpReplyOverlayController.dp(helpReplySourceStrokeWidthDp(hasSource)), strokeColor)
            })
            addState(intArrayOf(), GradientDrawable().apply {
                // Without a source the fill depends on theme. The stroke is transparent and 0 dp
                // wide, so no border shows.
                setColor(if (hasSource) uiColors.KEY else if (uiColors.isDark) uiColors.KEYBOARD_CARD else 0xe8ffffff.toInt())
                cornerRadius = this@HelpReplyOverlayController.dp(5).toFloat()
                setStroke(this@HelpReplyOverlayController.dp(helpReplySourceStrokeWidthDp(hasSource)), strokeColor)
            })
        }
    }

    private fun helpReplyPassiveSourceBackground(hasSource: Boolean): GradientDrawable {
        return GradientDrawable().apply {
            setColor(if (hasSource) uiColors.KEY else if (uiColors.isDark) uiColors.KEYBOARD_CARD else 0xe8ffffff.toInt())
            cornerRadius = this@HelpReplyOverlayController.dp(5).toFloat()
            setStroke(this@HelpReplyOverlayController.dp(helpReplySourceStrokeWidthDp(hasSource)), helpReplySourceStrokeColor(hasSource))
        }
    }

    private fun helpReplySourceStrokeColor(hasSource: Boolean): Int =
        if (hasSource) 0xff4b93ff.toInt() else uiColors.TRANSPARENT

    private fun helpReplyTemplateBackground(selected: Boolean): StateListDrawable {
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
                setColor(uiColors.KEY_PRESSED)
                cornerRadius = this@HelpReplyOverlayController.dp(5).toFloat()
            })
            addState(intArrayOf(), GradientDrawable().apply {
                setColor(if (selected) uiColors.ACCENT_SOFT else uiColors.KEY)
                cornerRadius = this@HelpReplyOverlayController.dp(5).toFloat()
            })
        }
    }

    private fun prepareHelpReplyOutcome(candidate: StripContent.HelpReply): PreparedHelpReplyOutcome? {
        val attemptId = candidate.attemptId ?: return null

        // Local attempt ids are never reported to the backend.
        if (LocalHelpReplyAttemptIdentity.isLocalAttemptId(attemptId)) return null
        val session = sessionOrNull() ?: return null
        // The reply is sent as its length and SHA-256 hash only. Each preparation gets a fresh
        // random outcome id.
        val payload = HelpReplyOutcomePayload(
            clientOutcome = "direct_sent",
            clientOutcomeId = "android-outcome-" + UUID.randomUUID().toString(),
            candidateId = candidate.candidateId,
            candidateIndex = candidate.candidateIndex,
            replyTextLength = candidate.text.length,
            replyTextSha256 = sha256(candidate.text),
            clientContext = AndroidClientContext(
                channel = AppBuildConfig.distributionChannel,
                versionName = packageVersionName(),
                versionCode = packageVersionCode(),
                androidVersion = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString(),
                deviceModel = listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ").trim(),
                hostPackageName = hostPackageName,
                backendEnv = backendEnvironment().name,
            ),
        )
        return PreparedHelpReplyOutcome(session, attemptId, payload)
    }

    private fun dispatchHelpReplyOutcome(prepared: PreparedHelpReplyOutcome) {
        // A test reporter replaces the worker dispatch and runs synchronously on the caller's
        // thread.
        helpReplyOutcomeReporterForTest?.let {
            it(prepared.session, prepared.attemptId, prepared.payload)
            return
        }
        // Best effort: failures are swallowed by runCatching and not retried.
        worker.execute {
            runCatching { apiClient().reportHelpReplyOutcome(prepared.session, prepared.attemptId, prepared.payload) }
        }
    }

    private fun reportHelpReplyOutcome(candidate: StripContent.HelpReply) {
        prepareHelpReplyOutcome(candidate)?.let(::dispatchHelpReplyOutcome)
    }

    /**
     * Builds the session, payload and outcome id now and returns a closure that sends them later.
     * Null means there is nothing to report: blank or local attempt id, or no session.
     */
    internal fun claimHelpReplyPreviewOutcomePublication(
        clientOutcome: String,
        preview: SplitSendPreviewState,
    ): (() -> Unit)? {
        val attemptId = preview.attemptId?.takeIf { it.isNotBlank() } ?: return null

        if (LocalHelpReplyAttemptIdentity.isLocalAttemptId(attemptId)) {
            return null
        }
        val session = sessionOrNull() ?: return null
        // Segments are joined with newlines before hashing, e.g. ["Hi", "there"] becomes
        // "Hi\nthere" with length 8.
        val replyText = preview.segments.joinToString("\n")
        val payload = HelpReplyOutcomePayload(
            clientOutcome = clientOutcome,
            clientOutcomeId = "android-outcome-" + UUID.randomUUID().toString(),
            candidateId = null,
            candidateIndex = null,
            replyTextLength = replyText.length,
            replyTextSha256 = sha256(replyText),
            clientContext = AndroidClientContext(
                channel = "direct",
                versionName = packageVersionName(),
                versionCode = packageVersionCode(),
                androidVersion = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString(),
                deviceModel = listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ").trim(),
                hostPackageName = hostPackageName,
                backendEnv = backendEnvironment().name,
            ),
        )
        val prepared = PreparedHelpReplyOutcome(session, attemptId, payload)
        return { dispatchHelpReplyOutcome(prepared) }
    }

    internal fun reportHelpReplyPreviewOutcome(clientOutcome: String, preview: SplitSendPreviewState) {
        claimHelpReplyPreviewOutcomePublication(clientOutcome, preview)?.invoke()
    }

    /**
     * Can throw when the environment's base URL is malformed.
     */
    @Throws(MalformedURLException::class)
    private fun startHelpReplyWebSocket(
        session: AuthSession,
        startFrame: HelpReplyStartFrame,
        listener: HelpReplyStreamListener,
        onUpgradeRequired: (ApiError.UpgradeRequired) -> Unit,
    ): WebSocket {
        // A null result from the test starter falls through to the real client.
        val test = helpReplyWebSocketStarterForTest
        val testWebSocket = test?.invoke(session, startFrame, listener)
        if (testWebSocket != null) return testWebSocket
        val diagnosticObserver = AndroidWebSocketDiagnosticObserver(AndroidDiagnosticProcessRole.Ime)
        return HelpReplyWebSocketClient(
            backendBaseUrl = backendEnvironment().defaultBaseUrl,
            clientBuildMetadata = clientBuildMetadata,
            onUpgradeRequired = onUpgradeRequired,
            diagnosticObserver = diagnosticObserver,
        ).start(session, startFrame, listener)
    }

    // Handled on the main thread; only a request that still owns the terminal retires it with the upgrade action.
    private fun guardedHelpReplyUpgradeCallback(
        requestSequence: AtomicGenerationEpoch.Token,
        hostContext: FeatureHostContext,
        requestSocket: () -> WebSocket?,
        requestAuthority: () -> HelpReplyGenerationAuthority,
    ): (ApiError.UpgradeRequired) -> Unit = { error ->
        mainHandler.post {
            // Runs on the main thread after the socket reports an upgrade. A null claim means this
            // request no longer owns the terminal, so only its own stale generation is retired and
            // nothing is dismissed.
            val terminal = claimHelpReplyTerminal(
                requestSequence,
                hostContext,
                requestSocket(),
            )
            if (terminal == null) {
                retireExactStaleHelpReplyGeneration(requestAuthority())
            } else if (!retireClaimedHelpReplyTerminal(terminal) {
                    dismiss(
                        label = "收到旧版请求，IME 请更新，已删除遗留预览",
                        backendTriggered = true,
                        source = "typing:upgrade-retire-helpreply",
                    )
                    reportUpgradeRequired(error)
                }
            ) {
                retireExactStaleHelpReplyGeneration(
                    terminal.authority,
                    terminal.terminalSequence,
                )
            }
        }
    }

    /**
     * No session means no cache scope, so no snapshot is loaded.
     */
    private fun storedTemplateSnapshot(): CachedHelpReplyTemplateSnapshot? {
        val scope = currentHelpReplyTemplateCacheScope() ?: return null
        return helpReplyTemplateSnapshotStore().load(scope)
    }

    private fun storedHelpReplyTemplatePresentationSnapshot(): HelpReplyTemplatePresentationSnapshot {
        val snapshot = storedTemplateSnapshot()
        // A missing snapshot yields an empty template list and the presentation for a null empty
        // reason.
        return HelpReplyTemplatePresentationSnapshot(
            templates = (snapshot?.items ?: emptyList()).map(::toTemplateChoice),
            emptyPresentation = HelpReplyTemplateEmptyStatePlan.presentation(snapshot?.emptyReason),
        )
    }

    private fun storedTemplateEmptyPresentation(): HelpReplyTemplateEmptyPresentation =
        HelpReplyTemplateEmptyStatePlan.presentation(storedTemplateSnapshot()?.emptyReason)

    private fun helpReplyTemplateEmptyPresentation(): HelpReplyTemplateEmptyPresentation {
        // The signed-out message takes precedence over any cached empty reason.
        if (sessionOrNull() == null) {
            return HelpReplyTemplateEmptyPresentation(
                "请先在 App 登录。",
                "登录后即可使用帮回。",
                null,
                "请先在 App 登录。",
            )
        }
        return storedTemplateEmptyPresentation()
    }

    private fun storedTemplates(): List<TemplateChoice> =
        (storedTemplateSnapshot()?.items ?: emptyList()).map(::toTemplateChoice)

    private fun toTemplateChoice(template: HelpReplyTemplate): TemplateChoice = TemplateChoice(
        id = template.id,
        displayName = template.displayName,
        emoji = template.emoji,
        allowsMultipleCandidates = template.supportsMultipleReplies,
        supportedCandidateCountModes = template.supportedReplyCountModes,
    )

    private fun helpReplyTemplateSnapshotStore(): HelpReplyTemplateSnapshotStore =
        HelpReplyTemplateSnapshotStore(AppPrefs.prefs(context))

    /**
     * The cache is keyed by user id and backend environment name. Switching either one never
     * surfaces another scope's templates.
     */
    private fun helpReplyTemplateCacheScope(
        session: AuthSession,
        environment: BackendEnvironment,
    ): HelpReplyTemplateCacheScope = HelpReplyTemplateCacheScope(
        userId = session.user.id,
        backendEnvironment = environment.name,
    )

    private fun currentHelpReplyTemplateCacheScope(): HelpReplyTemplateCacheScope? =
        sessionOrNull()?.let { helpReplyTemplateCacheScope(it, backendEnvironment()) }

    private fun helpReplySourceStrokeWidthDp(hasSource: Boolean): Int = if (hasSource) 1 else 0
}
