package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.AndroidDiagnosticLogger
import ai.prileno.keyboard.app.AndroidDiagnosticProcessRole
import ai.prileno.keyboard.app.AndroidDiagnosticValue
import ai.prileno.keyboard.app.AndroidOnboardingHelpReplyLaunchPlan
import ai.prileno.keyboard.app.AppPrefs
import ai.prileno.keyboard.app.HelpReplyGenerationUiState
import ai.prileno.keyboard.app.HelpReplyStreamingInsertionState
import ai.prileno.keyboard.app.optionalLongValue
import ai.prileno.keyboard.app.typing.CommandResult
import ai.prileno.keyboard.app.typing.FeatureHost
import ai.prileno.keyboard.app.typing.FeatureHostContext
import ai.prileno.keyboard.app.typing.HostAction
import ai.prileno.keyboard.core.AuthSession
import android.content.Context
import android.os.Handler
import android.view.MotionEvent

class HelpReplyOverlayController internal constructor(
    private val context: Context,
    private val mainHandler: Handler,
    private val featureHost: FeatureHost,
    private val sessionOrNull: () -> AuthSession?,
    private val isHelpReplyMode: () -> Boolean,
) {
    /** Host context of a template press that is still down; template refreshes wait until it ends. */
    private var activeHelpReplyTemplatePressContext: FeatureHostContext? = null
    private var helpReplyOnboardingSpotlightDismissed = false
    internal var helpReplyStreamingState: HelpReplyStreamingInsertionState? = null
    private var helpReplyTemplateRefreshRenderPending = false
    private var onboardingHelpReplyAttemptId: String? = null
    private var renderedHelpReplyTemplatePresentation: HelpReplyTemplatePresentationSnapshot? = null
    private var seedOnboardingHelpReplySource = false
    private var selectedHelpReplyTemplateId: String? = null
    internal var helpReplyUiState = HelpReplyGenerationUiState()
    /**
     * The tokens from this epoch tie a direct send to the moment it started.
     */
    private val helpReplySequence = AtomicGenerationEpoch()
    /**
     * This is a private identity marker. Only entries that carry this exact object are accepted by
     * apply.
     */
    private val onboardingEntryPreparationOwner = Any()

    private fun handleHelpReplyTemplatePress(hostContext: FeatureHostContext, action: Int) {
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                if (isCurrentHelpReplyInteraction(hostContext) && !isHelpReplyGenerating()) {
                    activeHelpReplyTemplatePressContext = hostContext
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // A release or cancel for any other context is ignored, so one press cannot clear
                // another press's hold on template refreshes.
                if (activeHelpReplyTemplatePressContext != hostContext) return
                activeHelpReplyTemplatePressContext = null
                if (helpReplyTemplateRefreshRenderPending) {
                    // The deferred refresh is posted rather than run inline, so it runs after this
                    // touch event has been handled.
                    mainHandler.post {
                        publishStoredHelpReplyTemplatePresentationIfNeeded()
                    }
                }
            }
            else -> Unit
        }
    }

    private fun publishStoredHelpReplyTemplatePresentationIfNeeded() {
        if (!isHelpReplyMode() || isHelpReplyGenerating()) return
        val stored = storedHelpReplyTemplatePresentationSnapshot()
        val renderedUnchanged = stored == renderedHelpReplyTemplatePresentation
        // A changed presentation is not rendered under a finger that is still down. It is flagged
        // as pending, and the release of that press publishes it.
        if (!renderedUnchanged && activeHelpReplyTemplatePressContext != null) {
            helpReplyTemplateRefreshRenderPending = true
            return
        }
        // Drop a selection whose template is no longer stored.
        val storedTemplateIds = stored.templates.mapTo(mutableSetOf()) { it.id }
        if (selectedHelpReplyTemplateId != null && selectedHelpReplyTemplateId !in storedTemplateIds) {
            selectedHelpReplyTemplateId = null
        }
        // The pending flag is cleared even when nothing changed, so a later release does not post
        // a redundant refresh.
        helpReplyTemplateRefreshRenderPending = false
        if (!renderedUnchanged) {
            renderMountedHelpReply()
        }
    }

    private fun selectHelpReplyTemplate(
        template: TemplateChoice,
        replyCountMode: String = "single",
        hostContext: FeatureHostContext,
    ) {
        if (!isCurrentHelpReplyInteraction(hostContext) || isHelpReplyGenerating()) return
        val session = sessionOrNull()
        if (session == null) {
            showHelpReplyToast("请先在 App 登录。", isError = true)
            return
        }
        // Multiple mode is refused before any state is reset, so the current candidates and
        // message stay on screen.
        if (replyCountMode == "multiple" && !template.supportsMultipleReplyChoice()) {
            showHelpReplyToast("这个模板还没配置多条回复", isError = true)
            return
        }
        val wasStored = storedTemplates().any { it.id == template.id }
        // The interaction is checked again before anything is reset, so only the interaction that
        // still owns the overlay loses its state.
        if (!isCurrentHelpReplyInteraction(hostContext)) return
        selectedHelpReplyTemplateId = template.id
        // The old candidates, message, UI state and streaming state are cleared even when the
        // template is no longer stored. In that case a toast follows instead of a generation.
        setOverlayCandidates(emptyList())
        setOverlayMessage(null)
        helpReplyUiState = HelpReplyGenerationUiState()
        helpReplyStreamingState = null
        clearLastInsertedHelpReplySplitSendContext()
        if (wasStored) {
            startHelpReplyGeneration(
                hostContext,
                replyCountMode = replyCountMode
            )
        } else {
            showHelpReplyToast(storedTemplateEmptyPresentation().generationMessage, isError = true)
        }
    }

    internal fun deleteHelpReplyHostCharacter(hostContext: FeatureHostContext) {
        if (!isCurrentHelpReplyInteraction(hostContext)) return
        retireFrozenHelpReplyPreviewBeforeHostAction(HelpReplyAdoptionPreviewAction.Edit)
        // Retiring the preview runs first and may end the interaction, so it is checked again
        // before anything is sent to the host.
        if (!isCurrentHelpReplyInteraction(hostContext)) return
        // The result arrives through the callback, possibly later. The state is reset only if the
        // interaction is still current then and the delete was applied.
        val accepted = featureHost.submit(
            target = hostContext,
            action = HostAction.DeleteBackwardGrapheme(),
            onResult = { result ->
                if (isCurrentHelpReplyInteraction(hostContext)) {
                    if (result is CommandResult.Applied) {
                        helpReplyOnboardingSpotlightDismissed = true
                        setOverlayCandidates(emptyList())
                        setOverlayMessage(null)
                        helpReplyUiState = HelpReplyGenerationUiState()
                        helpReplyStreamingState = null
                        clearLastInsertedHelpReplySplitSendContext()
                        renderHelpReplyIfCurrent(hostContext)
                    }
                }
            }
        )
        // A refused submission gives no result through the callback, so the failure is reported
        // here.
        if (!accepted && isCurrentHelpReplyInteraction(hostContext)) {
            showHelpReplyToast("当前输入框无法删除，请重试", isError = true)
        }
    }

    internal fun clearHelpReplyHostInput(hostContext: FeatureHostContext) {
        if (!isCurrentHelpReplyInteraction(hostContext)) return
        retireFrozenHelpReplyPreviewBeforeHostAction(HelpReplyAdoptionPreviewAction.Clear)
        if (!isCurrentHelpReplyInteraction(hostContext)) return
        val accepted = featureHost.submit(
            target = hostContext,
            action = HostAction.ClearAll,
            onResult = { result ->
                if (isCurrentHelpReplyInteraction(hostContext)) {
                    // Every result that reaches a still-current interaction is logged, whether or
                    // not it was applied.
                    recordHelpReplyHostClearTerminal(result)
                    if (result !is CommandResult.Applied) {
                        showHelpReplyToast("当前输入框无法清空，请重试", isError = true)
                    } else {
                        helpReplyOnboardingSpotlightDismissed = true
                        setOverlayCandidates(emptyList())
                        setOverlayMessage(null)
                        helpReplyUiState = HelpReplyGenerationUiState()
                        helpReplyStreamingState = null
                        clearLastInsertedHelpReplySplitSendContext()
                        renderHelpReplyIfCurrent(hostContext)
                    }
                }
            }
        )
        if (!accepted && isCurrentHelpReplyInteraction(hostContext)) {
            // A refused submission is logged as rejected, so it shows up the same way as a
            // rejected result.
            recordHelpReplyHostClearTerminal(CommandResult.Rejected)
            showHelpReplyToast("当前输入框无法清空，请重试", isError = true)
        }
    }

    private fun recordHelpReplyHostClearTerminal(result: CommandResult) {
        // Because this when is an expression it must be exhaustive, so a new CommandResult variant
        // needs a terminal name here. Applied is matched by type and the others by value.
        val terminal = when (result) {
            is CommandResult.Applied -> "applied"
            CommandResult.LiteralFallbackApplied -> "literal_fallback"
            CommandResult.Rejected -> "rejected"
            CommandResult.SessionRetired -> "session_retired"
            CommandResult.StaleSession -> "stale_session"
        }
        val attributes = mapOf(
            "outcome" to AndroidDiagnosticValue.Text(terminal),
        )
        // Only an applied clear is logged as info; every other terminal is logged as a warning.
        if (result is CommandResult.Applied) {
            AndroidDiagnosticLogger.info(
                role = AndroidDiagnosticProcessRole.Ime,
                category = "ime.help_reply",
                action = "clear_host_input_terminal",
                attributes = attributes,
                origin = "HelpReplyOverlay",
            )
        } else {
            AndroidDiagnosticLogger.warning(
                role = AndroidDiagnosticProcessRole.Ime,
                category = "ime.help_reply",
                action = "clear_host_input_terminal",
                attributes = attributes,
                origin = "HelpReplyOverlay",
            )
        }
    }

    /**
     * The token is taken when the send starts. If the generation epoch moves on, the send and its
     * result are dropped.
     */
    private fun performHelpReplyDirectSend(
        hostContext: FeatureHostContext,
        actionSequence: AtomicGenerationEpoch.Token,
    ) {
        // Both the submission and its result are checked against the original action ticket.
        if (!isCurrentHelpReplyInteraction(hostContext) ||
            !helpReplySequence.isCurrent(actionSequence)) return
        val accepted = featureHost.submit(
            target = hostContext,
            action = HostAction.Return,
            onResult = { result ->
                if (isCurrentHelpReplyInteraction(hostContext) &&
                    helpReplySequence.isCurrent(actionSequence)) {
                    if (result is CommandResult.Applied) {
                        renderHelpReplyIfCurrent(hostContext)
                    } else {
                        showHelpReplyToast("当前输入框无法发送，请重试", isError = true)
                    }
                }
            }
        )
        if (!accepted && isCurrentHelpReplyInteraction(hostContext)) {
            showHelpReplyToast("当前输入框无法发送，请重试", isError = true)
        }
    }

    private fun sendHelpReplyCandidateOrGenerate(hostContext: FeatureHostContext) {
        if (!isCurrentHelpReplyInteraction(hostContext)) return
        retireFrozenHelpReplyPreviewBeforeHostAction(HelpReplyAdoptionPreviewAction.Send)
        if (!isCurrentHelpReplyInteraction(hostContext)) return
        // The token is taken after the preview is retired, so the send belongs to the epoch that
        // is current at that point.
        performHelpReplyDirectSend(hostContext, helpReplySequence.current())
    }

    class PreparedOnboardingHelpReplyEntry(
        internal val owner: Any,
        internal val source: OnboardingHelpReplyEntrySource,
        internal val shouldOpenHelpReply: Boolean,
    )

    /**
     * Returns null when no launch was requested. Otherwise the launch plan is consumed against the
     * current time, and the snapshot and decision are kept so they can be checked again when the
     * entry is applied.
     */
    internal fun prepareOnboardingHelpReplyLaunch(): PreparedOnboardingHelpReplyEntry? {
        val snapshot = onboardingHelpReplyLaunchSnapshot()
        if (!snapshot.launchRequested) return null
        val decision = AndroidOnboardingHelpReplyLaunchPlan.consume(
            launchRequested = snapshot.launchRequested,
            sourceText = snapshot.sourceText,
            requestAttemptId = snapshot.requestAttemptId,
            requestedAtEpochMs = snapshot.requestedAtEpochMs,
            nowEpochMs = System.currentTimeMillis(),
            experienceState = snapshot.experienceState,
        )
        return PreparedOnboardingHelpReplyEntry(
            owner = onboardingEntryPreparationOwner,
            source = OnboardingHelpReplyEntrySource.Launch(snapshot, decision),
            shouldOpenHelpReply = decision.shouldOpenHelpReply,
        )
    }

    internal fun prepareOnboardingHelpReplyForCurrentEditor(): PreparedOnboardingHelpReplyEntry? {
        val snapshot = onboardingHelpReplyEditorSnapshot()
        if (!acceptsOnboardingHelpReplyEditorSnapshot(snapshot)) return null
        return PreparedOnboardingHelpReplyEntry(
            owner = onboardingEntryPreparationOwner,
            source = OnboardingHelpReplyEntrySource.CurrentEditor(snapshot),
            shouldOpenHelpReply = true,
        )
    }

    internal fun applyPreparedOnboardingHelpReplyEntry(
        prepared: PreparedOnboardingHelpReplyEntry,
    ): Boolean = applyPreparedOnboardingHelpReplyEntry(prepared, requireAppliedHelpReplySurface = true)

    /**
     * This skips the help-reply-mode requirement. The owner check and the snapshot checks still
     * apply.
     */
    internal fun applyPreparedOnboardingHelpReplyEntryWithoutSurfaceForTesting(
        prepared: PreparedOnboardingHelpReplyEntry,
    ): Boolean = applyPreparedOnboardingHelpReplyEntry(prepared, requireAppliedHelpReplySurface = false)

    private fun applyPreparedOnboardingHelpReplyEntry(
        prepared: PreparedOnboardingHelpReplyEntry,
        requireAppliedHelpReplySurface: Boolean,
    ): Boolean {
        // Only an entry made by this controller applies; the owner is compared by identity, so an
        // entry from another instance is refused. An entry that should open help reply is also
        // refused while help-reply mode is off, unless the surface check is skipped.
        if (prepared.owner !== onboardingEntryPreparationOwner ||
            (requireAppliedHelpReplySurface && prepared.shouldOpenHelpReply && !isHelpReplyMode())) {
            return false
        }
        when (val source = prepared.source) {
            is OnboardingHelpReplyEntrySource.Launch -> {
                val snapshot = onboardingHelpReplyLaunchSnapshot()
                // The saved snapshot must equal a fresh read. Any change to the launch prefs since
                // preparation invalidates the entry.
                if (snapshot != source.snapshot) return false
                // Re-read the launch state; a changed snapshot or decision invalidates
                // the prepared entry.
                val decision = AndroidOnboardingHelpReplyLaunchPlan.consume(
                    launchRequested = snapshot.launchRequested,
                    sourceText = snapshot.sourceText,
                    requestAttemptId = snapshot.requestAttemptId,
                    requestedAtEpochMs = snapshot.requestedAtEpochMs,
                    nowEpochMs = System.currentTimeMillis(),
                    experienceState = snapshot.experienceState,
                )
                if (decision != source.decision) return false
                applyOnboardingHelpReplyLaunchDecision(snapshot, decision)
            }
            is OnboardingHelpReplyEntrySource.CurrentEditor -> {
                val snapshot = onboardingHelpReplyEditorSnapshot()
                if (snapshot != source.snapshot ||
                    !acceptsOnboardingHelpReplyEditorSnapshot(snapshot)) {
                    return false
                }
                // The prepared entry stores no decision. It only records the attempt id and
                // whether there is source text to seed.
                onboardingHelpReplyAttemptId = snapshot.requestAttemptId
                // A null or blank source does not seed the help-reply source.
                seedOnboardingHelpReplySource = !snapshot.sourceText.isNullOrBlank()
            }
        }
        return true
    }

    /**
     * This is read fresh from prefs on every call. Preparing and applying an entry each read it,
     * and the two reads are compared by equality.
     */
    private fun onboardingHelpReplyLaunchSnapshot(): OnboardingHelpReplyLaunchSnapshot =
        AppPrefs.prefs(context).run {
            OnboardingHelpReplyLaunchSnapshot(
                launchRequested = getBoolean("onboarding_launch_help_reply", false),
                sourceText = appOwnedHelpReplySource(),
                requestAttemptId = getString("onboarding_help_reply_attempt_id", null),
                requestedAtEpochMs = optionalLongValue("onboarding_launch_help_reply_requested_at"),
                experienceState = onboardingHelpReplyExperienceState(),
            )
        }

    /**
     * The editor snapshot includes the host package and the private IME options, so switching to
     * another field between prepare and apply makes the snapshots unequal.
     */
    private fun onboardingHelpReplyEditorSnapshot(): OnboardingHelpReplyEditorSnapshot =
        AppPrefs.prefs(context).let { prefs ->
            OnboardingHelpReplyEditorSnapshot(
                packageName = hostPackageName,
                fieldIdentity = currentPrivateImeOptions,
                completed = prefs.getBoolean("onboarding_completed", false),
                sourceText = appOwnedHelpReplySource(),
                requestAttemptId = prefs.getString("onboarding_help_reply_attempt_id", null),
                experienceState = onboardingHelpReplyExperienceState(),
            )
        }
}
