package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.adoption.AdoptionCaptureDispatcher
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity

/**
 * The runLiveHelpReplies callback takes a nullable result and a nullable error, so a handler must
 * cope with either one, or both, being null.
 */
internal class HelpReplyOverlayController(
    private val activity: AppCompatActivity,
    private val root: ViewGroup,
    private val fixture: SurfaceLabFixture,
    private val presetController: PresetController,
    private val runLiveHelpReplies: (
        mode: String,
        eventPhrase: String?,
        onLifecycle: (AiTaskLifecycle) -> Unit,
        callback: (AiTaskResult<List<LiveHelpReply>>?, AiTaskError?) -> Unit,
    ) -> Unit,
    private val cancelLiveHelpReplies: () -> Unit,
    private val releaseLiveHelpReplies: () -> Unit,
    private val prepareLiveHelpRepliesForAdoption: () -> Unit,
) {
    /**
     * Only one adoption lifecycle is tracked at a time; null means none is active.
     */
    private var activeHelpReplyAdoptionLifecycle: HelpReplyAdoptionLifecycle? = null
    /**
     * One epoch per controller instance; it is the source of the Token type stored in each
     * lifecycle's sequence.
     */
    private val helpReplyAdoptionLifecycleSequence = AtomicGenerationEpoch()

    // ARGB colour of the spotlight dim scrim.
    internal val spotlightDimColor: Int
        get() = 0x6B171C24

    /**
     * Per-request adoption state. All flags start false and nextRevision starts at 1, so the first
     * revision handed out is 1. sequence is a var so a newer token can replace it in place, and
     * being a data class, equality also compares the mutable fields.
     */
    private data class HelpReplyAdoptionLifecycle(
        var sequence: AtomicGenerationEpoch.Token,
        val reporter: AdoptionCaptureDispatcher<HelpReplyAdoptionReporter>,
        val requestId: String,
        val replyCountMode: String,
        val generationCause: HelpReplyAdoptionGenerationCause,
        val previousGeneration: HelpReplyAdoptionGenerationLease?,
        val generationProof: HelpReplyAdoptionGenerationProof?,
        var ready: Boolean = false,
        var readyPreparing: Boolean = false,
        var notExpected: Boolean = false,
        var unavailable: Boolean = false,
        var generation: HelpReplyAdoptionGenerationLease? = null,
        var nextRevision: Long = 1L,
        var lastAppliedPreview: HelpReplyAdoptionSingleRevision? = null,
        var previewPresentation: HelpReplyAdoptionPresentationBinding? = null,
        var finalPresentation: HelpReplyAdoptionPresentationBinding? = null,
        var frozen: Boolean = false,
        var closed: Boolean = false,
    )

}
