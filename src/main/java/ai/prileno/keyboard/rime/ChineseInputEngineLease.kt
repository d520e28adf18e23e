/*
 * Wraps a ChineseInputEngine and its native session in a three-state lifecycle: Pristine until the
 * first event or rehydration attempt, then Active, then Closed. The event methods throw
 * IllegalStateException on a closed lease. Optional capabilities are reached by casting the engine
 * at call time, and an engine that lacks one yields a failure result rather than an exception.
 * Closing is idempotent and closes the session once.
 */
package ai.prileno.keyboard.rime

import ai.prileno.keyboard.rime.ime.ChineseCompositionSnapshot
import ai.prileno.keyboard.rime.ime.ChineseInputEngine
import ai.prileno.keyboard.rime.ime.ChineseInputResult
import ai.prileno.keyboard.rime.ime.ChineseKeyEvent
import ai.prileno.keyboard.rime.ime.EngineCommandFailureCategory
import ai.prileno.keyboard.rime.ime.EngineCommandOutcome
import ai.prileno.keyboard.rime.ime.FreshDraftRehydrateFailureCategory
import ai.prileno.keyboard.rime.ime.FreshDraftRehydrateResult
import ai.prileno.keyboard.rime.ime.FreshDraftRehydratingChineseInputEngine
import ai.prileno.keyboard.rime.ime.NativePartialEditRequest
import ai.prileno.keyboard.rime.ime.NativePartialEditingChineseInputEngine
import ai.prileno.keyboard.rime.ime.RebuildableDraftRecoveryTarget

/**
 * Owns one native session; closing the lease closes the session and rejects further events.
 */
class ChineseInputEngineLease internal constructor(
    private val engine: ChineseInputEngine,
    private val session: NativeRimeCandidateSession,
    val requirement: ChineseInputEngineRequirement =
        ChineseInputEngineRequirement(ChineseInputPersistenceProfile.WritablePersonalized),
) : AutoCloseable {
    /**
     * The state only moves forward; no method returns a lease to Pristine.
     */
    private enum class State { Pristine, Active, Closed }

    private var state = State.Pristine

    fun handle(event: ChineseKeyEvent): ChineseInputResult {
        check(state != State.Closed) { "A closed Chinese input lease cannot handle events." }
        if (state == State.Pristine) {
            state = State.Active
        }
        return engine.handle(event)
    }

    /** Native-only partial edit path. Engines without it receive a NATIVE_ERROR failure. */
    fun handleNativePartial(request: NativePartialEditRequest): ChineseInputResult {
        check(state != State.Closed) { "A closed Chinese input lease cannot handle events." }
        if (state == State.Pristine) {
            state = State.Active
        }
        // When the engine lacks the partial-edit capability, the caller gets an empty snapshot
        // with a failed command outcome.
        val nativeEngine = engine as? NativePartialEditingChineseInputEngine
        return nativeEngine?.handleNativePartial(request)
            ?: ChineseInputResult(
                ChineseCompositionSnapshot.EMPTY,
                commandOutcome = EngineCommandOutcome.Failed(EngineCommandFailureCategory.NATIVE_ERROR),
            )
    }

    /**
     * Only a pristine lease may rehydrate a draft; any attempt marks the lease active.
     */
    fun rehydrateFreshDraft(target: RebuildableDraftRecoveryTarget): FreshDraftRehydrateResult {
        // This also runs on a closed lease, which returns ENGINE_NOT_PRISTINE instead of throwing
        // as the event methods do.
        if (state != State.Pristine) {
            return FreshDraftRehydrateResult.Failed(
                FreshDraftRehydrateFailureCategory.ENGINE_NOT_PRISTINE,
            )
        }
        // The state is set before delegating, so a failed or unsupported rehydration still uses up
        // the lease's single chance.
        state = State.Active
        val rehydratingEngine = engine as? FreshDraftRehydratingChineseInputEngine
        return rehydratingEngine?.rehydrateFreshDraft(target)
            ?: FreshDraftRehydrateResult.Failed(
                FreshDraftRehydrateFailureCategory.ENGINE_CONTRACT_VIOLATION,
            )
    }

    override fun close() {
        if (state == State.Closed) {
            return
        }
        // The lease is marked closed before session.close(), so if that call throws, later calls
        // still see Closed and do not try again.
        state = State.Closed
        session.close()
    }
}
