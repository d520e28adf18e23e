package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.HelpReplyGenerationUiState
import ai.prileno.keyboard.app.HelpReplyStreamingInsertionState
import ai.prileno.keyboard.app.HelpReplyTemplateSnapshotSaveResult
import ai.prileno.keyboard.app.OpeningPickerRequest
import ai.prileno.keyboard.app.OpeningPickerResultStore
import ai.prileno.keyboard.app.PhotoPickerProxyActivity
import ai.prileno.keyboard.app.helpreply.HelpReplyImageOrigin
import ai.prileno.keyboard.app.typing.FeatureHost
import ai.prileno.keyboard.app.typing.FeatureHostContext
import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.BackendEnvironment
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.view.View
import java.util.UUID
import java.util.concurrent.ExecutorService

class HelpReplyOverlayController(
    private val context: Context,
    private val worker: ExecutorService,
    internal val mainHandler: Handler,
    internal val featureHost: FeatureHost,
    private val renderOverlayContent: () -> Unit,
    private val sessionOrNull: () -> AuthSession?,
    private val resolveSessionForApi: () -> AuthSession?,
    private val apiClient: () -> AgentKeyboardApiClient,
    private val backendEnvironment: () -> BackendEnvironment,
    private val sha256: (String) -> String,
    internal val isHelpReplyMode: () -> Boolean,
    private val requestShowSelf: () -> Unit,
) {
    private var dismissedHelpReplyClipboardVersion: String? = null
    private var helpReplyClipboardListenerRegistered = false
    private var helpReplyOnboardingSpotlightDismissed = false
    private var helpReplySourceIsOnboarding = false
    private var helpReplyStreamingState: HelpReplyStreamingInsertionState? = null
    internal var onboardingHelpReplyAttemptId: String? = null
    private var renderedHostContext: FeatureHostContext? = null
    private var selectedHelpReplyTemplateId: String? = null
    private var helpReplyUiState = HelpReplyGenerationUiState()
    /**
     * Must be assigned before any text source is applied.
     */
    private lateinit var helpReplyPasteMode: HelpReplyPasteMode
    internal val helpReplyTemplateRefreshSequence = AtomicGenerationEpoch()
    private val helpReplyClipboardListener = ClipboardManager.OnPrimaryClipChangedListener {
        autoUpdateHelpReplySourceFromClipboard()
    }

    /**
     * Cuts by code points so a surrogate pair is never split; for example, "a😀b" with a limit of 2
     * gives "a😀", which is 3 chars.
     */
    private fun String.takeAtMostUnicodeCodePoints(maxCodePoints: Int): String {
        if (maxCodePoints <= 0 || isEmpty()) {
            return ""
        }
        if (codePointCount(0, length) <= maxCodePoints) {
            return this
        }
        return substring(0, offsetByCodePoints(0, maxCodePoints))
    }

    internal fun isCurrentHelpReplyInteraction(hostContext: FeatureHostContext?): Boolean {
        return hostContext != null && featureHost.isCurrent(hostContext) && isHelpReplyMode()
    }

    internal fun renderHelpReplyIfCurrent(hostContext: FeatureHostContext?) {
        if (isCurrentHelpReplyInteraction(hostContext)) {
            renderOverlayContent()
        }
    }

    internal fun renderMountedHelpReply() {
        // Does nothing until a host context has been rendered.
        val renderedHostContext = this.renderedHostContext ?: return
        renderHelpReplyIfCurrent(renderedHostContext)
    }

    private fun View.setHelpReplyInteractionClickListener(
        hostContext: FeatureHostContext,
        action: (FeatureHostContext) -> Unit,
    ) {
        setOnClickListener {
            // The host context is captured at bind time, so taps on views from an earlier
            // interaction are ignored.
            if (isCurrentHelpReplyInteraction(hostContext)) {
                action(hostContext)
            }
        }
    }

    private fun View.setHelpReplyInteractionLongClickListener(
        hostContext: FeatureHostContext,
        action: (FeatureHostContext) -> Unit,
    ) {
        setOnLongClickListener {
            if (isCurrentHelpReplyInteraction(hostContext)) {
                action(hostContext)
            }
            // The long click is always consumed, even when the interaction is stale, so no click
            // follows it.
            true
        }
    }

    private fun pasteHelpReplySource(hostContext: FeatureHostContext) {
        if (!isCurrentHelpReplyInteraction(hostContext)) {
            return
        }
        val snapshot = clipboardTextSnapshot()
        // Checked again after reading the clipboard; the result is dropped if the interaction has
        // changed.
        if (!isCurrentHelpReplyInteraction(hostContext)) {
            return
        }
        if (snapshot == null) {
            showHelpReplyToast("剪贴板没有文字")
            return
        }
        if (applyHelpReplySource(snapshot.text, true, snapshot.version)) {
            dismissedHelpReplyClipboardVersion = null
        }
    }

    private fun clearHelpReplyTextSource(hostContext: FeatureHostContext) {
        if (!isCurrentHelpReplyInteraction(hostContext) || isHelpReplyGenerating()) {
            return
        }
        val state = currentHelpReplyTextSourceState()
        if (state.isEmpty()) {
            return
        }
        // Remember the newest clipboard version so the cleared text is not re-imported automatically.
        state.items.asReversed().firstNotNullOfOrNull { it.clipboardVersion }?.let {
            dismissedHelpReplyClipboardVersion = it
        }
        setHelpReplyTextSourceState(HelpReplyTextSourceState())
        helpReplySourceIsOnboarding = false
        onboardingHelpReplyAttemptId = null
        helpReplyOnboardingSpotlightDismissed = false
        overlayCandidates = emptyList()
        overlayMessage = null
        helpReplyUiState = HelpReplyGenerationUiState()
        helpReplyStreamingState = null
        clearLastInsertedHelpReplySplitSendContext()
        renderHelpReplyIfCurrent(hostContext)
    }

    private fun openHelpReplyImagePicker(hostContext: FeatureHostContext) {
        if (!isCurrentHelpReplyInteraction(hostContext) || isHelpReplyGenerating()) {
            return
        }
        val state = helpReplyImageSourceController.selection()
        // Up to 3 images in total; with 1 selected, 2 more may be picked.
        val remainingCount = (3 - state.images.size).coerceAtLeast(0)
        if (remainingCount == 0) {
            showHelpReplyToast("最多添加 3 张图片")
            return
        }
        val request = OpeningPickerRequest(
            UUID.randomUUID().toString(),
            "help_reply_ime",
            state.sourceRevision,
            remainingCount,
        )
        val store = OpeningPickerResultStore(context)
        store.beginRequest(request)
        // The picker opens only if this request is the one the store now holds and the interaction
        // is still current.
        if (!isCurrentHelpReplyInteraction(hostContext) || store.loadRequest() != request) {
            return
        }
        runCatching {
            context.startActivity(
                Intent(context, PhotoPickerProxyActivity::class.java)
                    .putExtra("ai.prileno.keyboard.extra.PHOTO_PICKER_REQUEST_ID", request.requestId)
                    .putExtra("ai.prileno.keyboard.extra.PHOTO_PICKER_REQUEST_OWNER", request.owner)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                            Intent.FLAG_ACTIVITY_NO_ANIMATION,
                    ),
            )
        }.onFailure {
            // Cleared only if still current, so a newer request is not wiped by this failure.
            store.clearRequestIfCurrent(request)
            showHelpReplyToast("无法打开相册", true)
        }
    }

    internal fun prepareHelpReplyPickerReturn(clearReturnRequest: Boolean): PreparedHelpReplyPickerReturn? {
        val store = OpeningPickerResultStore(context)
        // Return markers older than five minutes are ignored.
        val marker = store.loadReturnRequest("help_reply_ime")?.takeUnless {
            // A requestedAtMs of 0 or less never expires; otherwise 300000 ms is the limit.
            it.requestedAtMs > 0L && System.currentTimeMillis() - it.requestedAtMs > 300000L
        }
        val pendingResult = store.peekPendingResult("help_reply_ime")
        if (marker == null && pendingResult == null) {
            return null
        }
        return PreparedHelpReplyPickerReturn(marker, pendingResult, clearReturnRequest)
    }

    internal fun applyPreparedHelpReplyPickerReturn(prepared: PreparedHelpReplyPickerReturn): Boolean {
        if (!isHelpReplyMode()) {
            return false
        }
        val store = OpeningPickerResultStore(context)
        // Nothing is applied unless the store still holds the same marker and result seen during
        // prepare; a newer return in between makes this call a no-op.
        if (store.loadReturnRequest("help_reply_ime") != prepared.returnMarker ||
            store.peekPendingResult("help_reply_ime") != prepared.pendingResult
        ) {
            return false
        }
        val pendingResult = prepared.pendingResult
        if (pendingResult != null) {
            val result = store.consumePendingResult("help_reply_ime")
            if (result == null || result != pendingResult) {
                return false
            }
            // If the image selection changed after the picker opened, the returned URIs are
            // dropped rather than mixed into a different selection.
            if (helpReplyImageSourceController.selection().sourceRevision != result.baseRevision) {
                showHelpReplyToast("图片选择已变化，请重新添加", true)
            } else {
                // Images and text are exclusive sources; importing images clears the text, just as
                // accepting text clears the images.
                setHelpReplyTextSourceState(HelpReplyTextSourceState())
                helpReplySourceIsOnboarding = false
                onboardingHelpReplyAttemptId = null
                helpReplyImageSourceController.importUris(
                    result.uris.take(result.remainingCount.coerceAtLeast(0)),
                    HelpReplyImageOrigin.PhotoPicker,
                )
            }
        }
        if (prepared.clearReturnRequest) {
            prepared.returnMarker?.let { store.clearReturnRequest(it.owner, it.requestId) }
        }
        runCatching { requestShowSelf() }
        return true
    }

    private fun autoUpdateHelpReplySourceFromClipboard(render: Boolean = true) {
        // The clipboard never replaces selected images or changes the source during generation.
        if (!isHelpReplyMode() || isHelpReplyGenerating() ||
            helpReplyImageSourceController.selection().images.isNotEmpty()
        ) {
            return
        }
        val snapshot = clipboardTextSnapshot() ?: return
        // Clipboard text the user cleared is skipped only while the clipboard still holds that
        // exact version; any new copy is imported again.
        if (snapshot.version != dismissedHelpReplyClipboardVersion &&
            applyHelpReplySource(snapshot.text, render, snapshot.version)
        ) {
            dismissedHelpReplyClipboardVersion = null
        }
    }

    private fun applyHelpReplySource(source: String, render: Boolean, clipboardVersion: String? = null): Boolean {
        val text = source.trim()
        if (text.isBlank()) {
            return false
        }
        val mutation = HelpReplyTextSourcePolicy.apply(
            currentHelpReplyTextSourceState(),
            text,
            helpReplyPasteMode,
            isOnboardingHelpReplySource(text),
            clipboardVersion,
        )
        if (!mutation.accepted) {
            return false
        }
        // Accepting text discards any selected images.
        if (helpReplyImageSourceController.selection().images.isNotEmpty()) {
            helpReplyImageSourceController.clear()
        }
        setHelpReplyTextSourceState(mutation.nextState)
        // Onboarding applies only when this text is the sole item in the new state, not when it is
        // added alongside other text.
        val isOnboarding = isOnboardingHelpReplySource(text) &&
            mutation.nextState.items.size == 1 &&
            mutation.nextState.items.single().text == text
        helpReplySourceIsOnboarding = isOnboarding
        if (!isOnboarding) {
            onboardingHelpReplyAttemptId = null
        }
        helpReplyOnboardingSpotlightDismissed = false
        if (isOnboarding) {
            markOnboardingHelpReplyPastedIfNeeded()
        }
        overlayCandidates = emptyList()
        overlayMessage = null
        helpReplyUiState = HelpReplyGenerationUiState()
        helpReplyStreamingState = null
        clearLastInsertedHelpReplySplitSendContext()
        if (render) {
            renderMountedHelpReply()
        }
        return true
    }

    private fun clipboardTextSnapshot(): HelpReplyClipboardTextSnapshot? {
        val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return null
        val clip = clipboard.primaryClip ?: return null
        if (clip.itemCount == 0) {
            return null
        }
        // Image clips, and clips whose items carry a URI or intent data, give no text snapshot.
        if (clip.description.hasMimeType("image/*")) {
            return null
        }
        // Clips carrying URIs or intent data are not treated as plain text.
        for (index in 0 until clip.itemCount) {
            val item = clip.getItemAt(index) ?: continue
            if (item.uri != null) {
                return null
            }
            if (item.intent?.data != null) {
                return null
            }
        }
        val text = clip.getItemAt(0)
            ?.coerceToText(context)
            ?.toString()
            ?.trim()
            ?.takeUnless { it.isBlank() }
            ?: return null
        val timestamp = if (Build.VERSION.SDK_INT >= 31) clip.description.timestamp else 0L
        // The version is "timestamp:itemCount:sha256(text)". Below SDK 31 the timestamp is always
        // 0, so copying the same text again gives the same version and stays dismissed.
        return HelpReplyClipboardTextSnapshot(text, "$timestamp:${clip.itemCount}:${sha256(text)}")
    }

    private fun setHelpReplyClipboardListenerEnabled(enabled: Boolean) {
        val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
        // The flag keeps the listener from being added or removed twice.
        if (enabled && !helpReplyClipboardListenerRegistered) {
            clipboard.addPrimaryClipChangedListener(helpReplyClipboardListener)
            helpReplyClipboardListenerRegistered = true
            return
        }
        if (!enabled && helpReplyClipboardListenerRegistered) {
            clipboard.removePrimaryClipChangedListener(helpReplyClipboardListener)
            helpReplyClipboardListenerRegistered = false
        }
    }

    private fun isHelpReplyGenerating(): Boolean {
        return helpReplyUiState.isGenerating
    }

    private fun resolvedHelpReplyTemplateId(templates: List<TemplateChoice>): String? {
        val selectedHelpReplyTemplateId = this.selectedHelpReplyTemplateId ?: return null
        // A selected id that is no longer among the templates resolves to null.
        return selectedHelpReplyTemplateId.takeIf { selected -> templates.any { it.id == selected } }
    }

    private fun refreshHelpReplyTemplatesOnEntry() {
        refreshHelpReplyTemplates()
    }

    private fun refreshHelpReplyTemplates() {
        // Templates are not refreshed while an upgrade is required.
        if (imeUpgradeRequired != null) {
            return
        }
        val session = sessionOrNull() ?: return
        val requestScope = helpReplyTemplateCacheScope(session, backendEnvironment())
        // Each refresh advances the epoch. A result is used only if no later refresh started,
        // which is checked before saving, inside the save, before posting and again on the main
        // thread.
        val requestSequence = helpReplyTemplateRefreshSequence.advance()
        worker.execute {
            val refreshed = runCatching {
                // The return leaves the worker task, so nothing is saved or posted without a
                // session.
                val apiSession = resolveSessionForApi() ?: return@execute
                val snapshot = helpReplyTemplateFetcherForTest?.invoke(apiSession)
                    ?: apiClient().templates(apiSession)
                // A change of session or backend environment while the fetch ran also discards the
                // result.
                if (!snapshot.isValid() ||
                    currentHelpReplyTemplateCacheScope() != requestScope ||
                    !helpReplyTemplateRefreshSequence.isCurrent(requestSequence)
                ) {
                    return@execute
                }
                // The save is refused if the scope or epoch changes while it runs.
                val result = helpReplyTemplateSnapshotStore().save(requestScope, snapshot) {
                    currentHelpReplyTemplateCacheScope() == requestScope &&
                        helpReplyTemplateRefreshSequence.isCurrent(requestSequence)
                }
                if (result is HelpReplyTemplateSnapshotSaveResult.Rejected) {
                    return@execute
                }
                snapshot
            }.getOrNull()
            if (refreshed != null && helpReplyTemplateRefreshSequence.isCurrent(requestSequence)) {
                mainHandler.post {
                    if (!helpReplyTemplateRefreshSequence.isCurrent(requestSequence)) {
                        return@post
                    }
                    publishStoredHelpReplyTemplatePresentationIfNeeded()
                }
            }
        }
    }
}
