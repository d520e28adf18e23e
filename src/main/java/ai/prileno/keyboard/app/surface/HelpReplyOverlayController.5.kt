package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.HelpReplyGenerationUiState
import ai.prileno.keyboard.app.HelpReplyStreamingInsertionState
import ai.prileno.keyboard.app.InternalHelpReplyOverrideActivation
import ai.prileno.keyboard.app.SplitSendPreviewState
import ai.prileno.keyboard.app.helpreply.HelpReplyImageUploadState
import ai.prileno.keyboard.app.helpreply.LocalHelpReplyAttemptIdentity
import ai.prileno.keyboard.app.hosttext.StripContent
import ai.prileno.keyboard.app.typing.CommandPayload
import ai.prileno.keyboard.app.typing.CommandResult
import ai.prileno.keyboard.app.typing.FeatureHost
import ai.prileno.keyboard.app.typing.FeatureHostContext
import ai.prileno.keyboard.app.typing.HostAction
import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.HelpReplySourceKind

class HelpReplyOverlayController(
    internal val featureHost: FeatureHost,
    private val sessionOrNull: () -> AuthSession?,
    private val discardHelpReplySplitSendPreview: () -> Unit,
    private val getSplitSendPreview: () -> SplitSendPreviewState?,
    private val helpReplySequence: AtomicGenerationEpoch,
    private val helpReplyToastSequence: AtomicGenerationEpoch,
    internal val helpReplyTemplateRefreshSequence: AtomicGenerationEpoch,
) {
    private var helpReplyUiState: HelpReplyGenerationUiState = HelpReplyGenerationUiState()
    private var helpReplyStreamingState: HelpReplyStreamingInsertionState? = null
    private var helpReplyOnboardingSpotlightDismissed = false
    private var seedOnboardingHelpReplySource = false
    private var selectedHelpReplyTemplateId: String? = null
    private var lastInsertedHelpReplyCandidate: StripContent.HelpReply? = null
    private var lastInsertedHelpReplyText: String? = null
    private var helpReplySourceIsOnboarding = false
    internal var onboardingHelpReplyAttemptId: String? = null
    private var localHelpReplyRequestPending = false
    internal var activeHelpReplyAdoptionLifecycle: HelpReplyAdoptionLifecycle? = null

    // Adoption is skipped while a local request is pending or the current result comes from a local attempt.
    internal fun shouldSkipAdoptionForCurrentLocalResult(): Boolean = localHelpReplyRequestPending ||
        activeHelpReplyAdoptionLifecycle?.notExpected == true ||
        lastInsertedHelpReplyCandidate?.attemptId?.let(LocalHelpReplyAttemptIdentity::isLocalAttemptId) == true ||
        getSplitSendPreview()?.attemptId?.let(LocalHelpReplyAttemptIdentity::isLocalAttemptId) == true

    // The returned action releases the withdrawn generation authority.
    internal fun onEditorSessionRotated(): () -> Unit {
        // Interaction authority is retired and sequences are advanced first, so in-flight work is
        // stale before the authority is withdrawn.
        retireHelpReplyInteractionAuthority()
        helpReplyTemplateRefreshSequence.advance()
        helpReplySequence.advance()
        val authority = withdrawActiveHelpReplyGenerationAuthority()
        setHelpReplyTextSourceState(HelpReplyTextSourceState())
        helpReplySourceIsOnboarding = false
        localHelpReplyRequestPending = false
        onboardingHelpReplyAttemptId = null
        seedOnboardingHelpReplySource = false
        overlayCandidates = emptyList()
        overlayMessage = null
        clearLastInsertedHelpReplySplitSendContext()
        helpReplyUiState = HelpReplyGenerationUiState()
        helpReplyStreamingState = null
        helpReplyOnboardingSpotlightDismissed = false
        setHelpReplyClipboardListenerEnabled(false)
        helpReplyToastSequence.advance()
        closeActiveHelpReplyAdoptionLifecycle(HelpReplyAdoptionLifecycleReason.ContextLost)
        // The caller decides when the withdrawn authority is released by invoking this action.
        return { releaseWithdrawnHelpReplyGenerationAuthority(authority) }
    }
    internal fun dispose(): () -> Unit {
        retireHelpReplyInteractionAuthority()
        helpReplyTemplateRefreshSequence.advance()
        helpReplySequence.advance()
        val authority = withdrawActiveHelpReplyGenerationAuthority()
        helpReplyImageSourceController.clear()
        helpReplyUiState = HelpReplyGenerationUiState()
        overlayMessage = null
        overlayCandidates = emptyList()
        setHelpReplyClipboardListenerEnabled(false)
        helpReplyToastSequence.advance()
        closeActiveHelpReplyAdoptionLifecycle(HelpReplyAdoptionLifecycleReason.ContextLost)
        return { releaseWithdrawnHelpReplyGenerationAuthority(authority) }
    }
    /**
     * Unlike dispose, this leaves the template refresh and toast sequences and the overlay content
     * untouched.
     */
    internal fun resetForImeUpgrade(): () -> Unit {
        retireHelpReplyInteractionAuthority()
        helpReplySequence.advance()
        val authority = withdrawActiveHelpReplyGenerationAuthority()
        helpReplyUiState = HelpReplyGenerationUiState()
        closeActiveHelpReplyAdoptionLifecycle(HelpReplyAdoptionLifecycleReason.ContextLost)
        return { releaseWithdrawnHelpReplyGenerationAuthority(authority) }
    }
    internal fun onSplitSegmentRolledBack(originalText: String) {
        // Keeps the remembered text and the candidate's copy in step after a rollback. A null
        // candidate stays null.
        lastInsertedHelpReplyText = originalText
        lastInsertedHelpReplyCandidate = lastInsertedHelpReplyCandidate?.copy(originalText)
    }
    private fun startHelpReplyGeneration(
        hostContext: FeatureHostContext,
        replyCountMode: String = "single",
        adoptionReplacementReason: HelpReplyAdoptionLifecycleReason =
            HelpReplyAdoptionLifecycleReason.Regenerated,
        adoptionGenerationCause: HelpReplyAdoptionGenerationCause =
            HelpReplyAdoptionGenerationCause.Initial,
    ) {
        if (!isCurrentHelpReplyInteraction(hostContext)) return
        // While an IME upgrade is required, only the current state is re-rendered and no request
        // starts.
        if (imeUpgradeRequired != null) {
            renderHelpReplyIfCurrent(hostContext)
            return
        }
        if (sessionOrNull() == null) {
            finishHelpReplyGenerationWithToast(hostContext, "请先在 App 登录。", true)
            return
        }
        val imageSelection = helpReplyImageSourceController.selection()
        val source = if (imageSelection.images.isNotEmpty()) {
            // A null assetIdsOrNull means not every image has an uploaded asset yet. A failed
            // upload and a pending upload get different toasts, and only the failure passes true.
            imageSelection.assetIdsOrNull?.let { HelpReplyGenerationSource("", it) } ?: run {
                val uploadFailed = imageSelection.images.any { it.upload is HelpReplyImageUploadState.Failed }
                finishHelpReplyGenerationWithToast(
                    hostContext,
                    if (uploadFailed) "图片上传失败，请重试" else "图片正在上传，请稍候",
                    uploadFailed,
                )
                return
            }
        } else {
            val textSource = helpReplySourceText(8_000)
            // With no images, blank text leaves nothing to reply to.
            if (textSource.isBlank()) {
                finishHelpReplyGenerationWithToast(hostContext, "先粘贴TA的话或添加图片")
                return
            }
            HelpReplyGenerationSource(textSource, emptyList())
        }
        val choices = storedTemplates()
        // A selected id that no longer matches a stored template falls back to the first template,
        // as does having none selected.
        val choice = selectedHelpReplyTemplateId
            ?.let { selectedId -> choices.firstOrNull { it.id == selectedId } ?: choices.firstOrNull() }
            ?: choices.firstOrNull()
        if (choice == null) {
            finishHelpReplyGenerationWithToast(
                hostContext,
                storedTemplateEmptyPresentation().generationMessage,
                true,
            )
            return
        }
        val isOnboardingAutoSummon = helpReplySourceIsOnboarding
        // Onboarding auto-summon and image sources always request a single reply, whatever the
        // caller asked for.
        val effectiveReplyCountMode = if (isOnboardingAutoSummon || source.kind == HelpReplySourceKind.Images) {
            "single"
        } else {
            replyCountMode
        }
        if (effectiveReplyCountMode == "multiple" && !choice.supportsMultipleReplyChoice()) {
            finishHelpReplyGenerationWithToast(hostContext, "这个模板还没配置多条回复", true)
            return
        }
        // Any mode other than "multiple" is sent as "single".
        val normalizedReplyCountMode = if (effectiveReplyCountMode == "multiple") "multiple" else "single"
        // Only onboarding or an enabled internal override marks the request as local. That flag
        // makes shouldSkipAdoptionForCurrentLocalResult return true.
        localHelpReplyRequestPending =
            isOnboardingAutoSummon ||
                internalHelpReplyOverrideStore.activation() != InternalHelpReplyOverrideActivation.Disabled
        // Read before the lifecycle is closed below, so a regeneration can carry over the
        // generation that was active.
        val existingAdoptionGeneration =
            if (adoptionGenerationCause == HelpReplyAdoptionGenerationCause.Regenerate) {
                activeHelpReplyAdoptionLifecycle?.generation
            } else {
                null
            }
        closeActiveHelpReplyAdoptionLifecycle(adoptionReplacementReason)
        // Advancing before withdrawing means callbacks from the previous request already fail
        // acceptsHelpReplyRequest.
        val requestSeq = helpReplySequence.advance()
        // Withdrawn before state is reset, but released only after the cleared overlay has been
        // rendered.
        val discardedSocketAuthority = withdrawActiveHelpReplyGenerationAuthority()
        helpReplyUiState = HelpReplyGenerationUiState()
        overlayMessage = null
        overlayCandidates = emptyList()
        clearLastInsertedHelpReplySplitSendContext()
        discardHelpReplySplitSendPreview()
        renderHelpReplyIfCurrent(hostContext)
        releaseWithdrawnHelpReplyGenerationAuthority(discardedSocketAuthority)
        // Runs in three steps: check the request is still current, submit the read, then check
        // again. The toast fires only when the host refused the read and this request was still
        // current after that refusal. An accepted read reports through the callback instead.
        if (
            acceptsHelpReplyRequest(requestSeq, hostContext) &&
            !featureHost.submit(
                hostContext,
                HostAction.ReadSurroundingText(2_000, 0),
            ) { result ->
                if (acceptsHelpReplyRequest(requestSeq, hostContext)) {
                    // Any result other than Applied carrying SurroundingText counts as an
                    // unsupported field.
                    val context = (result as? CommandResult.Applied)
                        ?.payload
                        as? CommandPayload.SurroundingText
                    if (context == null) {
                        finishHelpReplyGenerationWithToast(hostContext, "当前输入框不支持帮回", true)
                    } else {
                        continueHelpReplyGenerationAfterHostRead(
                            requestSeq,
                            hostContext,
                            context.beforeCursor,
                            normalizedReplyCountMode,
                            choice,
                            source,
                            isOnboardingAutoSummon,
                            adoptionGenerationCause,
                            existingAdoptionGeneration,
                        )
                    }
                }
            } &&
            acceptsHelpReplyRequest(requestSeq, hostContext)
        ) {
            finishHelpReplyGenerationWithToast(hostContext, "当前输入框不支持帮回", true)
        }
    }
}
