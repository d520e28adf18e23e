package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.HelpReplyGenerationUiState
import ai.prileno.keyboard.app.HelpReplyStreamingInsertionState
import ai.prileno.keyboard.app.typing.FeatureHostContext
import android.content.Context
import okhttp3.WebSocket

class HelpReplyOverlayController(private val context: Context) {
    /**
     * The flags are vars in a data class, so equality and hash code change whenever a flag flips;
     * don't keep a binding as a map key or set element while its flags can still change.
     */
    internal data class HelpReplyAdoptionPresentationBinding(
        val lifecycle: HelpReplyAdoptionLifecycle,
        val lease: HelpReplyAdoptionPresentationLease,
        val phase: HelpReplyAdoptionContentPhase,
        var committed: Boolean = false,
        var impressed: Boolean = false,
        var impressionScheduled: Boolean = false,
        var terminal: Boolean = false,
        var candidateInsertClaimed: Boolean = false,
    )
    internal data class HelpReplyFreezeFence(
        val lifecycle: HelpReplyAdoptionLifecycle,
        val sequence: AtomicGenerationEpoch.Token,
        val revision: HelpReplyAdoptionSingleRevision,
        val action: HelpReplyAdoptionPreviewAction,
    )
    /**
     * This holds the same binding object, not a copy, so later flag changes on the binding show
     * through this fence.
     */
    internal data class HelpReplyCandidateInsertFence(
        val binding: HelpReplyAdoptionPresentationBinding,
        val candidate: HelpReplyAdoptionCandidate,
        val insertedText: String,
    )
    private data class HelpReplyClipboardTextSnapshot(
        val text: String,
        val version: String,
    )
    /**
     * Socket and streaming state may be null, so code reading this authority must handle their
     * absence.
     */
    internal data class HelpReplyGenerationAuthority(
        val requestSequence: AtomicGenerationEpoch.Token,
        val hostContext: FeatureHostContext,
        val socket: WebSocket?,
        val uiState: HelpReplyGenerationUiState,
        val streamingState: HelpReplyStreamingInsertionState?,
    )
}
