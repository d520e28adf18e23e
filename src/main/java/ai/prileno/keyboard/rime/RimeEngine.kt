/*
 * Runs one Chinese input engine lease behind a lock, handing each preparation, command and
 * shutdown to `lane` as a single task, with at most one task outstanding. Callers follow a fixed
 * order: `prepare` must succeed, then `tryClaim` issues a claim stamped with a generation, then
 * `tryExecute` runs commands for that claim until `retire` or `close`. Each task captures shared
 * state under `lock` and does slow lease work outside it. It then re-checks that the captured
 * lease, claim and closed flag are unchanged before publishing; otherwise it treats its work as
 * stale, closes what it opened and resets the draft. A lease that cannot be proven closed poisons
 * the engine: it is marked closed for good, and the lane is shut down. When the engine cannot
 * answer, results carry fallback text derived from the last accepted composition.
 */
package ai.prileno.keyboard.rime

import ai.prileno.keyboard.rime.ime.ChineseCompositionInputDomain
import ai.prileno.keyboard.rime.ime.ChineseCompositionPhase
import ai.prileno.keyboard.rime.ime.ChineseCompositionSnapshot
import ai.prileno.keyboard.rime.ime.ChineseInputResult
import ai.prileno.keyboard.rime.ime.ChineseKeyDisposition
import ai.prileno.keyboard.rime.ime.ChineseKeyEvent
import ai.prileno.keyboard.rime.ime.DocumentSessionId
import ai.prileno.keyboard.rime.ime.EngineCommandOutcome
import ai.prileno.keyboard.rime.ime.FreshDraftRehydrateResult
import ai.prileno.keyboard.rime.ime.NativePartialEditRequest
import ai.prileno.keyboard.rime.ime.PinyinPartialAppendText
import ai.prileno.keyboard.rime.ime.RawInputOffset
import ai.prileno.keyboard.rime.ime.RawInputOffsetMapper
import ai.prileno.keyboard.rime.ime.RawInputRange
import ai.prileno.keyboard.rime.ime.RebuildableDraftRecoveryTarget

/**
 * All engine work goes through three functions: `runtimePreparer` converges configuration,
 * `leaseFactory` opens a lease for a requirement, and `lane` accepts or refuses each task.
 */
internal class RimeEngine constructor(
    private val runtimePreparer: (RimeConfigurationCommand) -> RimeConfigurationOutcome,
    private val leaseFactory: (ChineseInputEngineRequirement) -> ChineseInputEngineLease?,
    private val lane: RimeEngineLane,
) : AutoCloseable {
    /**
     * Convenience constructor that binds the two `textInputEngine` methods and wraps
     * `ownerBinding` in an `AndroidRimeEngineLane`.
     */
    constructor(
        textInputEngine: RimeTextInputEngine,
        ownerBinding: RimeOwnerThreadBinding = NativeRimeOwnerThreadBinding(),
    ) : this(
        runtimePreparer = textInputEngine::convergeConfiguration,
        leaseFactory = textInputEngine::createChineseInputEngine,
        lane = AndroidRimeEngineLane(ownerBinding),
    )

    /**
     * Guards every mutable field below. Lease creation and closing, configuration and command
     * dispatch run outside it.
     */
    private val lock = Any()

    /**
     * Once set, nothing here clears it again, so every entry point refuses work from then on.
     */
    private var closed = false
    /**
     * Mirrors the last preparation result; `tryClaim` and `tryExecute` refuse while it is false.
     */
    private var runtimePrepared = false
    /**
     * The single live lease; `leaseClaim` names the claim whose composition it holds, and null
     * means a freshly prepared lease not yet bound to any claim.
     */
    private var lease: ChineseInputEngineLease? = null
    private var leaseClaim: RimeEngineClaim? = null
    /**
     * At most one claim is active; a claim that no longer matches this field is stale wherever it
     * is checked.
     */
    private var activeClaim: RimeEngineClaim? = null
    /**
     * At most one lane task is in flight; every task path clears this flag under the lock before
     * finishing.
     */
    private var taskSubmitted = false
    /**
     * `tryClaim` stops issuing claims at `Long.MAX_VALUE`, so the increment never overflows.
     */
    private var nextGeneration = FIRST_GENERATION
    /**
     * Last composition accepted for `leaseClaim`; commands from other claims start from an empty
     * draft instead.
     */
    private var stableDraft = StableDraft(snapshot = ChineseCompositionSnapshot.EMPTY)

    /**
     * Wraps a ready command in a factory so both overloads share one path.
     */
    fun prepare(command: RimeConfigurationCommand): Boolean = prepare { command }

    /**
     * Refused while closed, busy or claimed. `commandFactory` runs on the lane, and only after the
     * previous lease has closed.
     */
    fun prepare(commandFactory: () -> RimeConfigurationCommand): Boolean =
        synchronized(lock) {
            if (closed || taskSubmitted || activeClaim != null) {
                return@synchronized false
            }
            // `runPrepare` closes this lease before configuring, so the old lease never overlaps
            // the new one.
            val capturedLease = lease
            // Marked busy before the hand-off, so a task that clears the flag can never have it
            // set again afterwards; a refused hand-off undoes the mark.
            taskSubmitted = true
            val submitted =
                lane.tryExecute {
                    runPrepare(commandFactory = commandFactory, capturedLease = capturedLease)
                }
            if (!submitted) {
                taskSubmitted = false
            }
            submitted
        }

    /**
     * Returns null unless the engine is prepared, idle and unclaimed. Generations count up from
     * `FIRST_GENERATION`: the first claim gets 1, the next 2, and so on.
     */
    fun tryClaim(
        sessionId: String,
        requirement: ChineseInputEngineRequirement,
    ): RimeEngineClaim? =
        synchronized(lock) {
            if (closed || taskSubmitted || activeClaim != null || !runtimePrepared || nextGeneration == Long.MAX_VALUE) {
                return@synchronized null
            }
            RimeEngineClaim(
                sessionId = DocumentSessionId(sessionId),
                generation = RimeEngineGeneration(nextGeneration++),
                requirement = requirement,
            ).also { claim ->
                activeClaim = claim
                // The first claim whose requirement matches an unbound prepared lease adopts it
                // along with `stableDraft`. Any other claim's first command replaces the lease
                // inside `admitCommandLease`.
                if (leaseClaim == null && lease?.requirement == requirement) {
                    leaseClaim = claim
                }
            }
        }

    /**
     * Returns false without ever calling `terminal` when refused. Once accepted, `terminal` is
     * called at most once, and not at all if the claim turns stale.
     */
    fun tryExecute(
        claim: RimeEngineClaim,
        command: RimeEngineCommand,
        terminal: (RimeEngineResult) -> Unit,
    ): Boolean =
        synchronized(lock) {
            // Captured before the checks so the task can later verify that nothing moved while it
            // waited on the lane.
            val capturedLease = lease
            val capturedLeaseClaim = leaseClaim
            if (closed || taskSubmitted || activeClaim != claim || !runtimePrepared) {
                return@synchronized false
            }
            // Only the claim bound to the lease sees `stableDraft`; any other claim works from an
            // empty composition.
            val capturedDraft = if (capturedLeaseClaim == claim) stableDraft else StableDraft(ChineseCompositionSnapshot.EMPTY)
            taskSubmitted = true
            val submitted =
                lane.tryExecute {
                    runCommand(claim, command, capturedLease, capturedLeaseClaim, capturedDraft, terminal)
                }
            if (!submitted) {
                taskSubmitted = false
            }
            submitted
        }

    /**
     * Clears only the matching claim and leaves the lease bound to it. A command still queued for
     * that claim then finds itself stale.
     */
    fun retire(claim: RimeEngineClaim) {
        synchronized(lock) {
            if (!closed && activeClaim == claim) {
                activeClaim = null
            }
        }
    }

    /**
     * Repeated calls return at once. If a task is in flight, that task sees `closed` when it
     * re-checks, cleans up and shuts the lane down itself.
     */
    override fun close() {
        val shutdown =
            synchronized(lock) {
                if (closed) {
                    return
                }
                closed = true
                activeClaim = null
                if (taskSubmitted) {
                    return@synchronized false
                }
                // An idle lease is closed by a lane task, after any queued lease work. If the lane
                // refuses the task, the references are cleared and the lane is shut down here.
                val capturedLease = lease
                if (capturedLease != null) {
                    taskSubmitted = true
                    if (lane.tryExecute { runClose(capturedLease) }) {
                        false
                    } else {
                        lease = null
                        leaseClaim = null
                        taskSubmitted = false
                        true
                    }
                } else {
                    true
                }
            }
        if (shutdown) {
            lane.shutdown()
        }
    }

    /**
     * Closes the captured lease, builds and applies the configuration, and opens a lease with
     * `DEFAULT_REQUIREMENT` only when the outcome is `Active`.
     */
    private fun runPrepare(
        commandFactory: () -> RimeConfigurationCommand,
        capturedLease: ChineseInputEngineLease?,
    ) {
        // If the old lease cannot be closed, the factory and the preparer are both skipped and the
        // engine is poisoned below.
        val capturedLeaseClosed = closeLease(capturedLease)
        val command =
            if (capturedLeaseClosed) {
                // An exception from the factory or from the preparer counts as not prepared.
                runCatching(commandFactory).getOrNull()
            } else {
                null
            }
        val outcome = command?.let { runCatching { runtimePreparer(it) }.getOrNull() }
        val prepared = outcome is RimeConfigurationOutcome.Active
        val acceptedLease = if (prepared) createLease(DEFAULT_REQUIREMENT) else null
        // The accepted lease is released unless it was adopted as the current lease.
        var closeAcceptedLease = true
        val shutdown =
            synchronized(lock) {
                // Detaches the captured lease only if no other path has already replaced it.
                if (lease === capturedLease) {
                    lease = null
                    leaseClaim = null
                }
                when {
                    // The captured lease failed to close: the engine is closed for good and the
                    // lane is shut down after the lock is released.
                    capturedLease != null && !capturedLeaseClosed -> {
                        closed = true
                        activeClaim = null
                        lease = null
                        leaseClaim = null
                        runtimePrepared = false
                        closeAcceptedLease = acceptedLease != null
                        true
                    }
                    closed -> true
                    // A lease or claim appeared while preparing, so the new lease is closed rather
                    // than replacing it.
                    lease != null || activeClaim != null -> false
                    else -> {
                        lease = acceptedLease
                        leaseClaim = null
                        stableDraft = StableDraft(ChineseCompositionSnapshot.EMPTY)
                        closeAcceptedLease = false
                        false
                    }
                }
                .also {
                    // A failed preparation, for example any outcome other than `Active`, leaves
                    // `runtimePrepared` false, so `tryClaim` returns null until a later `prepare`
                    // succeeds.
                    if (!closed) {
                        runtimePrepared = prepared
                    }
                    taskSubmitted = false
                }
            }
        if (closeAcceptedLease) {
            closeLease(acceptedLease)
        }
        if (shutdown) {
            lane.shutdown()
        }
    }

    /**
     * A null from `runCommandToTerminal` means the claim went stale, and `terminal` is skipped. An
     * unexpected throwable is turned into an `Unavailable` result only while the claim is still
     * current, and exceptions from `terminal` itself are swallowed.
     */
    private fun runCommand(
        claim: RimeEngineClaim,
        command: RimeEngineCommand,
        capturedLease: ChineseInputEngineLease?,
        capturedLeaseClaim: RimeEngineClaim?,
        capturedDraft: StableDraft,
        terminal: (RimeEngineResult) -> Unit,
    ) {
        val result =
            try {
                runCommandToTerminal(
                    claim = claim,
                    command = command,
                    capturedLease = capturedLease,
                    capturedLeaseClaim = capturedLeaseClaim,
                    capturedDraft = capturedDraft,
                ) ?: return
            } catch (throwable: Throwable) {
                terminalizeUnexpectedCommandFailure(
                    claim = claim,
                    command = command,
                ) ?: return
            }
        runCatching { terminal(result) }
    }

    /**
     * Admits a lease, re-checks that the claim is current, executes outside the lock, then
     * publishes the new lease and draft only if nothing changed meanwhile.
     */
    private fun runCommandToTerminal(
        claim: RimeEngineClaim,
        command: RimeEngineCommand,
        capturedLease: ChineseInputEngineLease?,
        capturedLeaseClaim: RimeEngineClaim?,
        capturedDraft: StableDraft,
    ): RimeEngineResult? {
        val admission =
            admitCommandLease(
                claim = claim,
                command = command,
                capturedLease = capturedLease,
                capturedLeaseClaim = capturedLeaseClaim,
                capturedDraft = capturedDraft,
            )
        val (claimedLease, claimedDraft) =
            when (admission) {
                is CommandLeaseAdmission.Terminal -> return admission.result
                CommandLeaseAdmission.Stale -> return null
                is CommandLeaseAdmission.Ready -> admission.lease to admission.draft
            }
        // Admission may release the lock several times, so currency is checked again before any
        // engine call.
        if (!isCurrent(claim, claimedLease)) {
            finishStale(claimedLease, claim, closeLease(claimedLease))
            return null
        }
        val execution = execute(claimedLease, claimedDraft, command, claimedDraft.editFor(command))
        // null: the claim went stale while the command ran; true: the engine was poisoned and must shut down.
        val shutdown =
            synchronized(lock) {
                // Publishing requires the same lease still bound to this claim, with the engine
                // open and the claim active.
                if (closed || activeClaim != claim || lease !== claimedLease || leaseClaim != claim) {
                    if (lease === claimedLease && leaseClaim == claim) {
                        lease = null
                        leaseClaim = null
                    }
                    null
                } else {
                    // `execution.lease` may be the same lease, a fresh one after a rebuild, or
                    // null after a close; the claim stays bound only while a lease exists.
                    lease = execution.lease
                    leaseClaim = claim.takeIf { execution.lease != null }
                    stableDraft = execution.draft
                    // `Unavailable` ends the claim, so the caller must claim again. With
                    // `mayAcquireFreshLease` the engine stays prepared for that new claim; without
                    // it, a lease could not be proven closed and the engine shuts down.
                    if (execution.result is RimeEngineResult.Unavailable) {
                        activeClaim = null
                        if (execution.mayAcquireFreshLease) {
                            runtimePrepared = true
                            false
                        } else {
                            closed = true
                            activeClaim = null
                            lease = null
                            leaseClaim = null
                            runtimePrepared = false
                            true
                        }
                    } else {
                        false
                    }.also {
                        taskSubmitted = false
                    }
                }
            }
        // Stale after execution: close whatever lease the execution holds. The claimed lease is
        // closed too, unless it is that same lease or execution already proved it closed.
        // `CLOSE_UNCERTAIN` counts as not closed, which makes `finishStale` poison the engine.
        if (shutdown == null) {
            val capturedReleased = execution.lease?.let(::closeLease) ?: true
            val acquiredReleased =
                when (execution.capturedLeaseDisposition) {
                    CapturedLeaseDisposition.LIVE ->
                        if (execution.lease === claimedLease) {
                            capturedReleased
                        } else {
                            closeLease(claimedLease)
                        }
                    CapturedLeaseDisposition.PROVEN_CLOSED -> true
                    CapturedLeaseDisposition.CLOSE_UNCERTAIN -> false
                }
            finishStale(
                capturedLease = claimedLease,
                capturedLeaseClaim = claim,
                allLeasesClosed = capturedReleased && acquiredReleased && execution.mayAcquireFreshLease,
            )
            return null
        }
        if (shutdown) {
            runCatching { lane.shutdown() }
        }
        return execution.result
    }

    /**
     * Resolves which lease and draft a command runs on. `Ready` carries them, `Terminal` carries a
     * result for the caller, and `Stale` means the task has already cleaned up and `terminal` must
     * not be called.
     */
    private fun admitCommandLease(
        claim: RimeEngineClaim,
        command: RimeEngineCommand,
        capturedLease: ChineseInputEngineLease?,
        capturedLeaseClaim: RimeEngineClaim?,
        capturedDraft: StableDraft,
    ): CommandLeaseAdmission {
        // Anything that changed since `tryExecute` captured the state makes this task stale before
        // it touches the engine.
        if (!isCapturedStateCurrent(claim, capturedLease, capturedLeaseClaim)) {
            finishStale(capturedLease, capturedLeaseClaim, closeLease(capturedLease))
            return CommandLeaseAdmission.Stale
        }
        // Fast path: the claim already owns a lease with its requirement, so that lease and its
        // draft are reused.
        if (capturedLease != null &&
            capturedLeaseClaim == claim &&
            capturedLease.requirement == claim.requirement
        ) {
            return CommandLeaseAdmission.Ready(capturedLease, capturedDraft)
        }
        // Otherwise the lease is replaced and the claim starts from an empty draft. The fallback
        // text is computed first, so an `Unavailable` result still has text.
        val draft = StableDraft(ChineseCompositionSnapshot.EMPTY)
        val rawFallback = runCatching { draft.emergencyFallbackText(command) }.getOrDefault("")
        val capturedLeaseClosed = closeLease(capturedLease)
        // The old lease could not be closed, so the engine is closed for good either way; the
        // caller hears `Unavailable` only if the claim was still current.
        if (!capturedLeaseClosed) {
            // A lease that could not be closed poisons the engine.
            val current =
                synchronized(lock) {
                    val current = isCapturedStateCurrentLocked(claim, capturedLease, capturedLeaseClaim)
                    if (lease === capturedLease && leaseClaim == capturedLeaseClaim) {
                        lease = null
                        leaseClaim = null
                    }
                    closed = true
                    activeClaim = null
                    lease = null
                    leaseClaim = null
                    runtimePrepared = false
                    taskSubmitted = false
                    current
                }
            runCatching { lane.shutdown() }
            return if (current) {
                CommandLeaseAdmission.Terminal(RimeEngineResult.Unavailable(rawFallback))
            } else {
                CommandLeaseAdmission.Stale
            }
        }

        // The lock was released during the close, so currency is checked again before a new lease
        // is opened.
        val (stateChangedDuringClose, closedDuringClose) =
            synchronized(lock) {
                val stateChanged = !isCapturedStateCurrentLocked(claim, capturedLease, capturedLeaseClaim)
                if (stateChanged && lease === capturedLease && leaseClaim == capturedLeaseClaim) {
                    lease = null
                    leaseClaim = null
                }
                if (stateChanged) {
                    stableDraft = StableDraft(ChineseCompositionSnapshot.EMPTY)
                    taskSubmitted = false
                    true to closed
                } else {
                    false to false
                }
            }
        // `close()` defers to this running task, so this task must shut the lane down itself.
        if (stateChangedDuringClose) {
            if (closedDuringClose) {
                runCatching { lane.shutdown() }
            }
            return CommandLeaseAdmission.Stale
        }

        // Opened outside the lock; currency is checked once more before the lease is published.
        val acquired = createLease(claim.requirement)
        val admission =
            synchronized(lock) {
                val stale = !isCapturedStateCurrentLocked(claim, capturedLease, capturedLeaseClaim)
                if (lease === capturedLease && leaseClaim == capturedLeaseClaim) {
                    lease = null
                    leaseClaim = null
                }
                when {
                    stale -> CommandLeaseAdmission.Stale
                    // No lease could be opened: the claim ends, but the engine stays prepared so a
                    // later claim can try again. The task ends here, so the busy flag is cleared.
                    acquired == null -> {
                        activeClaim = null
                        stableDraft = draft
                        runtimePrepared = true
                        taskSubmitted = false
                        CommandLeaseAdmission.Terminal(RimeEngineResult.Unavailable(rawFallback))
                    }
                    else -> {
                        lease = acquired
                        leaseClaim = claim
                        stableDraft = draft
                        CommandLeaseAdmission.Ready(acquired, draft)
                    }
                }
            }
        // A lease opened for a stale claim is closed at once; if that close fails, the engine is
        // poisoned.
        val shutdown =
            if (admission == CommandLeaseAdmission.Stale) {
                val acquiredClosed = closeLease(acquired)
                synchronized(lock) {
                    if (!acquiredClosed) {
                        closed = true
                        activeClaim = null
                        lease = null
                        leaseClaim = null
                        runtimePrepared = false
                    }
                    stableDraft = StableDraft(ChineseCompositionSnapshot.EMPTY)
                    taskSubmitted = false
                    closed
                }
            } else {
                false
            }
        if (shutdown) {
            runCatching { lane.shutdown() }
        }
        return admission
    }

    /**
     * Runs after an unexpected throwable. It closes whatever lease is current, ends the claim if
     * it is still active, and returns `Unavailable` only for a current claim; otherwise it returns
     * null.
     */
    private fun terminalizeUnexpectedCommandFailure(
        claim: RimeEngineClaim,
        command: RimeEngineCommand,
    ): RimeEngineResult? {
        val capturedLease: ChineseInputEngineLease?
        val capturedDraft: StableDraft
        synchronized(lock) {
            capturedLease = lease
            capturedDraft = if (leaseClaim == claim) stableDraft else StableDraft(ChineseCompositionSnapshot.EMPTY)
        }
        val rawFallback = runCatching { capturedDraft.emergencyFallbackText(command) }.getOrDefault("")
        // No lease counts as closed.
        val capturedLeaseClosed = capturedLease?.let(::closeLease) ?: true
        val shouldShutdown =
            synchronized(lock) {
                val current = !closed && activeClaim == claim
                if (lease === capturedLease) {
                    lease = null
                    leaseClaim = null
                }
                if (current) {
                    activeClaim = null
                    stableDraft = StableDraft(ChineseCompositionSnapshot.EMPTY)
                }
                if (!capturedLeaseClosed) {
                    closed = true
                    activeClaim = null
                    lease = null
                    leaseClaim = null
                    runtimePrepared = false
                }
                taskSubmitted = false
                current to closed
            }
        if (shouldShutdown.second) {
            runCatching { lane.shutdown() }
        }
        return if (shouldShutdown.first) {
            RimeEngineResult.Unavailable(rawFallback)
        } else {
            null
        }
    }

    /**
     * Produces the result plus the lease and draft to publish. In a native-owned partial
     * composition, composition text skips dispatch and goes straight to a rebuild.
     */
    private fun execute(
        lease: ChineseInputEngineLease,
        draft: StableDraft,
        command: RimeEngineCommand,
        deterministicEdit: DeterministicEdit,
    ): Execution {
        if (draft.snapshot.phase == ChineseCompositionPhase.NATIVE_OWNED_PARTIAL &&
            command is RimeEngineCommand.InputCompositionText
        ) {
            return rebuildOnce(lease, deterministicEdit)
        }
        // A throwing engine call becomes null, which `classify` maps to `Unavailable`.
        val rawResult = runCatching { dispatch(lease, draft.snapshot, command) }.getOrNull()
        val result = classify(rawResult, draft, deterministicEdit.fallbackText)
        return when (result) {
            is RimeEngineResult.Applied ->
                Execution(
                    result = result,
                    lease = lease,
                    draft = StableDraft(result.snapshot),
                )
            is RimeEngineResult.Rejected ->
                Execution(
                    result = result,
                    lease = lease,
                    draft = draft,
                )
            is RimeEngineResult.Unavailable -> {
                // Retries once on a fresh lease only when the engine emitted no host actions, the
                // command can be applied incrementally, and the edit carries rebuild input.
                val mayRebuild =
                    rawResult?.hostActions.orEmpty().isEmpty() &&
                        command.canRebuildIncrementally &&
                        deterministicEdit.rebuildRawInput != null
                if (mayRebuild) {
                    return rebuildOnce(lease, deterministicEdit)
                }
                // The lease is dropped; `mayAcquireFreshLease` lets the engine stay usable only if
                // the close succeeded.
                val closed = closeLease(lease)
                Execution(
                    result = result,
                    lease = null,
                    draft = draft,
                    mayAcquireFreshLease = closed,
                    capturedLeaseDisposition =
                        if (closed) {
                            CapturedLeaseDisposition.PROVEN_CLOSED
                        } else {
                            CapturedLeaseDisposition.CLOSE_UNCERTAIN
                        },
                )
            }
        }
    }

    /**
     * Routes commands in a native-owned full-pinyin partial composition. A lowercase letter such
     * as `q` becomes an `Append` of that letter, and backspace becomes a partial `Backspace`.
     * Everything else, including these commands in other phases or domains, goes through
     * `toKeyEvent`.
     */
    private fun dispatch(
        lease: ChineseInputEngineLease,
        snapshot: ChineseCompositionSnapshot,
        command: RimeEngineCommand,
    ): ChineseInputResult {
        if (snapshot.phase == ChineseCompositionPhase.NATIVE_OWNED_PARTIAL) {
            when (command) {
                is RimeEngineCommand.InputCode -> {
                    if (snapshot.inputDomain == ChineseCompositionInputDomain.FULL_PINYIN &&
                        command.value.code in 'a'.code..'z'.code
                    ) {
                        // If `fromOrNull` returns null, `requireNotNull` throws, and `execute`
                        // turns that into `Unavailable`.
                        return lease.handleNativePartial(
                            NativePartialEditRequest.Append(
                                requireNotNull(PinyinPartialAppendText.fromOrNull(command.value.toString())),
                            ),
                        )
                    }
                }

                RimeEngineCommand.Backspace -> {
                    if (snapshot.inputDomain == ChineseCompositionInputDomain.FULL_PINYIN) {
                        return lease.handleNativePartial(NativePartialEditRequest.Backspace)
                    }
                }

                else -> Unit
            }
        }
        return lease.handle(command.toKeyEvent())
    }

    /**
     * A raw result counts only with no diagnostic, no `Failed` outcome and at most one host
     * action. A rejected or unhandled result is a clean `Rejected` only when it changed nothing.
     * For example, `NOT_HANDLED` with an equal composition and no actions yields
     * `Rejected(draft.snapshot)`, while the same result with a changed composition yields
     * `Unavailable`.
     */
    private fun classify(
        raw: ChineseInputResult?,
        draft: StableDraft,
        fallbackText: String,
    ): RimeEngineResult {
        val terminal =
            raw?.takeIf {
                it.diagnostic == null &&
                    it.commandOutcome !is EngineCommandOutcome.Failed &&
                    it.hostActions.size <= 1
            } ?: return RimeEngineResult.Unavailable(fallbackText)
        val noOpState = terminal.composition == draft.snapshot && terminal.hostActions.isEmpty()
        return if (terminal.commandOutcome is EngineCommandOutcome.Rejected ||
            (terminal.keyDisposition == ChineseKeyDisposition.NOT_HANDLED && terminal.hostActions.isEmpty())
        ) {
            if (noOpState) {
                RimeEngineResult.Rejected(draft.snapshot)
            } else {
                RimeEngineResult.Unavailable(fallbackText)
            }
        } else {
            RimeEngineResult.Applied(
                snapshot = terminal.composition,
                hostEdit = terminal.hostActions.singleOrNull(),
            )
        }
    }

    /**
     * Closes the old lease, opens a fresh one with the same requirement and rehydrates it from the
     * canonical raw input. The result is accepted only if its composition core matches the target.
     */
    private fun rebuildOnce(
        oldLease: ChineseInputEngineLease,
        edit: DeterministicEdit,
    ): Execution {
        if (!closeLease(oldLease)) {
            // The old lease may still be open, so no fresh lease is opened and the engine will be
            // poisoned.
            return unavailable(edit.fallbackText, mayAcquireFreshLease = false, CapturedLeaseDisposition.CLOSE_UNCERTAIN)
        }
        val fresh = createLease(oldLease.requirement)
            ?: return unavailable(edit.fallbackText, mayAcquireFreshLease = true, CapturedLeaseDisposition.PROVEN_CLOSED)
        // `editFor` sets `rebuildRawInput` and `rebuildSelection` from the same pair, so when one
        // is present the other is too.
        val rawInput = requireNotNull(edit.rebuildRawInput)
        // Empty raw input needs no rehydration: the fresh lease is returned with an empty
        // composition.
        if (rawInput.isEmpty()) {
            return Execution(
                result = RimeEngineResult.Applied(ChineseCompositionSnapshot.EMPTY),
                lease = fresh,
                draft = StableDraft(ChineseCompositionSnapshot.EMPTY),
                capturedLeaseDisposition = CapturedLeaseDisposition.PROVEN_CLOSED,
            )
        }
        val target = RebuildableDraftRecoveryTarget.fromCanonicalRawOrNull(rawInput, requireNotNull(edit.rebuildSelection))
            ?: return unavailableAfterFreshClose(edit.fallbackText, fresh)
        val rebuilt = runCatching { fresh.rehydrateFreshDraft(target) }.getOrNull()
        // A failed or mismatched rehydration closes the fresh lease and reports `Unavailable`.
        if (rebuilt !is FreshDraftRehydrateResult.Applied ||
            !rebuilt.composition.hasSameCompositionCoreAs(target.expectedCompositionCore)
        ) {
            return unavailableAfterFreshClose(edit.fallbackText, fresh)
        }
        return Execution(
            result = RimeEngineResult.Applied(rebuilt.composition),
            lease = fresh,
            draft = StableDraft(rebuilt.composition),
            capturedLeaseDisposition = CapturedLeaseDisposition.PROVEN_CLOSED,
        )
    }

    /**
     * The old lease is already proven closed; `mayAcquireFreshLease` now depends only on whether
     * the fresh lease closes.
     */
    private fun unavailableAfterFreshClose(
        fallbackText: String,
        fresh: ChineseInputEngineLease?,
    ): Execution =
        unavailable(
            fallbackText = fallbackText,
            mayAcquireFreshLease = closeLease(fresh),
            capturedLeaseDisposition = CapturedLeaseDisposition.PROVEN_CLOSED,
        )

    /**
     * Every unavailable execution drops the lease and resets the draft to empty.
     */
    private fun unavailable(
        fallbackText: String,
        mayAcquireFreshLease: Boolean = true,
        capturedLeaseDisposition: CapturedLeaseDisposition,
    ): Execution =
        Execution(
            result = RimeEngineResult.Unavailable(fallbackText),
            lease = null,
            draft = StableDraft(ChineseCompositionSnapshot.EMPTY),
            mayAcquireFreshLease = mayAcquireFreshLease,
            capturedLeaseDisposition = capturedLeaseDisposition,
        )

    /**
     * The result of the close is ignored here; the lane is shut down after the state is cleared.
     */
    private fun runClose(capturedLease: ChineseInputEngineLease) {
        closeLease(capturedLease)
        synchronized(lock) {
            if (lease === capturedLease) {
                lease = null
                leaseClaim = null
            }
            taskSubmitted = false
        }
        lane.shutdown()
    }

    /**
     * Cleanup for a stale task: it detaches the captured lease if it is still current, resets the
     * draft and clears the busy flag. It poisons the engine when any close failed, and shuts the
     * lane down whenever the engine is closed, including when `close()` ran during the task.
     */
    private fun finishStale(
        capturedLease: ChineseInputEngineLease?,
        capturedLeaseClaim: RimeEngineClaim?,
        allLeasesClosed: Boolean,
    ) {
        val shutdown =
            synchronized(lock) {
                if (lease === capturedLease && leaseClaim == capturedLeaseClaim) {
                    lease = null
                    leaseClaim = null
                }
                if (!allLeasesClosed) {
                    closed = true
                    activeClaim = null
                    lease = null
                    leaseClaim = null
                    runtimePrepared = false
                }
                stableDraft = StableDraft(ChineseCompositionSnapshot.EMPTY)
                taskSubmitted = false
                closed
            }
        if (shutdown) {
            lane.shutdown()
        }
    }

    /**
     * Stricter than the captured-state check: the claim must also own the lease.
     */
    private fun isCurrent(
        claim: RimeEngineClaim,
        capturedLease: ChineseInputEngineLease?,
    ): Boolean =
        synchronized(lock) {
            !closed && activeClaim == claim && lease === capturedLease && leaseClaim == claim
        }

    private fun isCapturedStateCurrent(
        claim: RimeEngineClaim,
        capturedLease: ChineseInputEngineLease?,
        capturedLeaseClaim: RimeEngineClaim?,
    ): Boolean = synchronized(lock) { isCapturedStateCurrentLocked(claim, capturedLease, capturedLeaseClaim) }

    /**
     * Caller must hold `lock`.
     */
    private fun isCapturedStateCurrentLocked(
        claim: RimeEngineClaim,
        capturedLease: ChineseInputEngineLease?,
        capturedLeaseClaim: RimeEngineClaim?,
    ): Boolean = !closed && activeClaim == claim && lease === capturedLease && leaseClaim == capturedLeaseClaim

    /**
     * Exceptions from the factory count as no lease.
     */
    private fun createLease(requirement: ChineseInputEngineRequirement): ChineseInputEngineLease? = runCatching { leaseFactory(requirement) }.getOrNull()

    /**
     * A null lease counts as closed; a throwing close counts as not closed.
     */
    private fun closeLease(value: ChineseInputEngineLease?): Boolean =
        if (value == null) {
            true
        } else {
            runCatching { value.close() }.isSuccess
        }

    private sealed interface CommandLeaseAdmission {
        data class Ready(
            val lease: ChineseInputEngineLease,
            val draft: StableDraft,
        ) : CommandLeaseAdmission

        data class Terminal(val result: RimeEngineResult) : CommandLeaseAdmission

        data object Stale : CommandLeaseAdmission
    }

    /**
     * `fallbackText` is the text reported with `Unavailable`; the two rebuild fields are either
     * both set or both null.
     */
    private data class DeterministicEdit(
        val fallbackText: String,
        val rebuildRawInput: String? = null,
        val rebuildSelection: RawInputRange? = null,
    )

    /**
     * `capturedLeaseDisposition` describes the lease that execution started with: `LIVE` means
     * still open (it may equal `lease`), `PROVEN_CLOSED` means closed successfully, and
     * `CLOSE_UNCERTAIN` means its close failed.
     */
    private data class Execution(
        val result: RimeEngineResult,
        val lease: ChineseInputEngineLease?,
        val draft: StableDraft,
        val mayAcquireFreshLease: Boolean = true,
        val capturedLeaseDisposition: CapturedLeaseDisposition = CapturedLeaseDisposition.LIVE,
    )

    private enum class CapturedLeaseDisposition {
        LIVE,
        PROVEN_CLOSED,
        CLOSE_UNCERTAIN,
    }

    private data class StableDraft(
        val snapshot: ChineseCompositionSnapshot,
    ) {
        /**
         * Derives the fallback text and any rebuild input for a command from this snapshot. The
         * display text is the full-pinyin preedit, or the raw input when the preedit is empty, or
         * the T9 commit text.
         */
        fun editFor(command: RimeEngineCommand): DeterministicEdit {
            val display =
                when (snapshot.inputDomain) {
                    ChineseCompositionInputDomain.FULL_PINYIN -> snapshot.displayPreedit.ifEmpty { snapshot.rawInput }
                    ChineseCompositionInputDomain.T9 -> snapshot.compositionTextCommitOrNull().orEmpty()
                }
            return when (command) {
                is RimeEngineCommand.InputCode -> {
                    // For example, with offsets that map one to one, raw `nihao` with a caret at 2
                    // and `x` typed gives `nixhao` with the caret collapsed at 3.
                    val replaced = replaceRawSelection(command.value.toString())
                    val fallbackText =
                        if (snapshot.inputDomain == ChineseCompositionInputDomain.T9) {
                            display + command.value
                        } else if (snapshot.phase == ChineseCompositionPhase.REBUILDABLE_DRAFT) {
                            // In a rebuildable draft the fallback is the edited raw input itself,
                            // falling back to display plus the letter when the selection cannot be
                            // mapped.
                            replaced?.first ?: (display + command.value)
                        } else {
                            display + command.value
                        }
                    DeterministicEdit(
                        fallbackText = fallbackText,
                        rebuildRawInput = replaced?.first,
                        rebuildSelection = replaced?.second,
                    )
                }
                is RimeEngineCommand.InputCompositionText -> {
                    val replaced = replaceRawSelection(command.value)
                    DeterministicEdit(
                        fallbackText =
                            if (snapshot.phase == ChineseCompositionPhase.REBUILDABLE_DRAFT) {
                                replaced?.first ?: (display + command.value)
                            } else {
                                display + command.value
                            },
                        rebuildRawInput = replaced?.first,
                        rebuildSelection = replaced?.second,
                    )
                }
                RimeEngineCommand.Backspace -> {
                    val edit =
                        if (snapshot.phase == ChineseCompositionPhase.NATIVE_OWNED_PARTIAL) {
                            // A native partial backspace rebuilds from the unchanged raw input,
                            // with the caret at the decoder query caret.
                            snapshot.rawInput to RawInputRange.collapsed(snapshot.decoderQueryCaret)
                        } else {
                            deleteRawSelection()
                        }
                    DeterministicEdit(
                        fallbackText =
                            if (snapshot.phase == ChineseCompositionPhase.REBUILDABLE_DRAFT) {
                                // In a rebuildable draft the fallback is the edited raw input.
                                // When there is nothing to delete, the raw input is kept.
                                edit?.first ?: snapshot.rawInput
                            } else if (snapshot.inputDomain == ChineseCompositionInputDomain.T9) {
                                display
                            } else {
                                snapshot.rawInput
                            },
                        rebuildRawInput = edit?.first,
                        rebuildSelection = edit?.second,
                    )
                }
                is RimeEngineCommand.CommitLiteral -> DeterministicEdit(display + command.value)
                RimeEngineCommand.CommitCompositionText -> DeterministicEdit(display)
                // A space appends one space, and return appends a newline.
                RimeEngineCommand.Space -> DeterministicEdit("$display ")
                RimeEngineCommand.ReturnKey -> DeterministicEdit("$display\n")
                is RimeEngineCommand.SelectCandidate ->
                    DeterministicEdit(command.id.stableText.ifEmpty { display }.toString())
                is RimeEngineCommand.ReplaceT9Composition -> DeterministicEdit(display)
                // Reset leaves nothing to fall back to.
                RimeEngineCommand.Reset -> DeterministicEdit("")
                else -> DeterministicEdit(display)
            }
        }

        /**
         * Fallback that ignores phase and input domain, used when admission or an unexpected
         * failure leaves no edit. The `when` has no `else`, so every command type must be listed
         * here.
         */
        fun emergencyFallbackText(command: RimeEngineCommand): String {
            val display =
                snapshot.displayPreedit.ifEmpty {
                    snapshot.rawInput
                }
            return when (command) {
                is RimeEngineCommand.InputCode -> display + command.value
                is RimeEngineCommand.InputCompositionText -> display + command.value
                is RimeEngineCommand.CommitLiteral -> display + command.value
                RimeEngineCommand.CommitCompositionText -> display
                RimeEngineCommand.Backspace -> display
                RimeEngineCommand.Space -> "$display "
                RimeEngineCommand.ReturnKey -> "$display\n"
                is RimeEngineCommand.SelectCandidate ->
                    command.id.stableText.ifEmpty { display }.toString()
                RimeEngineCommand.Reset -> ""
                is RimeEngineCommand.ChangeCandidatePage -> display
                RimeEngineCommand.ExpandCandidates -> display
                is RimeEngineCommand.LoadMoreCandidates -> display
                is RimeEngineCommand.ReplaceT9Composition -> display
                is RimeEngineCommand.SetCompositionRawSelection -> display
            }
        }

        /**
         * Replaces the logical selection with `value` and collapses the caret after it. Returns
         * null when either end cannot be mapped to a UTF-16 index.
         */
        private fun replaceRawSelection(value: String): Pair<String, RawInputRange>? {
            val selection = snapshot.logicalRawSelection
            val start = RawInputOffsetMapper.utf16Index(snapshot.rawInput, selection.start)
            val end = RawInputOffsetMapper.utf16Index(snapshot.rawInput, selection.endExclusive)
            if (start == null || end == null) return null
            val updated = snapshot.rawInput.replaceRange(start, end, value).toString()
            return updated to RawInputRange.collapsed(RawInputOffset(selection.start.value + value.length))
        }

        /**
         * Deletes the selection, or the one raw unit before a collapsed caret. For example, a
         * caret at 3 deletes the range 2 to 3 and leaves the caret at 2; a caret at 0 returns
         * null.
         */
        private fun deleteRawSelection(): Pair<String, RawInputRange>? {
            val selection = snapshot.logicalRawSelection
            // A collapsed selection deletes the single raw unit before the caret.
            val effective =
                if (selection.isCollapsed) {
                    if (selection.start.value == 0) return null
                    RawInputRange(RawInputOffset(selection.start.value - 1), selection.endExclusive)
                } else {
                    selection
                }
            val start = RawInputOffsetMapper.utf16Index(snapshot.rawInput, effective.start)
            val end = RawInputOffsetMapper.utf16Index(snapshot.rawInput, effective.endExclusive)
            if (start == null || end == null) return null
            return snapshot.rawInput.removeRange(start, end) to RawInputRange.collapsed(effective.start)
        }
    }

    private companion object {
        /**
         * Requirement used for the lease opened by `prepare`; claims with any other requirement
         * replace that lease on their first command.
         */
        private val DEFAULT_REQUIREMENT =
            ChineseInputEngineRequirement(
                persistenceProfile = ChineseInputPersistenceProfile.WritablePersonalized,
            )
        private const val FIRST_GENERATION = 1L
    }
}

/** Lowercase letters, composition text and backspace can be applied on top of the current composition. */
internal val RimeEngineCommand.canRebuildIncrementally: Boolean
    get() = when (this) {
        is RimeEngineCommand.InputCode -> value in 'a'..'z'
        is RimeEngineCommand.InputCompositionText -> true
        else -> this == RimeEngineCommand.Backspace
    }

/**
 * Maps each command to exactly one key event. `InputCode` and `InputCompositionText` both become
 * `InputLetter`.
 */
internal fun RimeEngineCommand.toKeyEvent(): ChineseKeyEvent = when (this) {
    is RimeEngineCommand.InputCode -> ChineseKeyEvent.InputLetter(value.toString())
    is RimeEngineCommand.InputCompositionText -> ChineseKeyEvent.InputLetter(value)
    is RimeEngineCommand.CommitLiteral -> ChineseKeyEvent.CommitLiteral(value)
    RimeEngineCommand.CommitCompositionText -> ChineseKeyEvent.CommitCompositionText
    RimeEngineCommand.Backspace -> ChineseKeyEvent.Backspace
    is RimeEngineCommand.SetCompositionRawSelection -> ChineseKeyEvent.SetCompositionRawSelection(
        rawSelection
    )
    RimeEngineCommand.Space -> ChineseKeyEvent.Space
    RimeEngineCommand.ReturnKey -> ChineseKeyEvent.ReturnKey
    is RimeEngineCommand.SelectCandidate -> ChineseKeyEvent.SelectCandidate(id)
    is RimeEngineCommand.ChangeCandidatePage -> ChineseKeyEvent.ChangeCandidatePage(backward)
    is RimeEngineCommand.LoadMoreCandidates -> ChineseKeyEvent.LoadMoreCandidates(after)
    is RimeEngineCommand.ReplaceT9Composition -> ChineseKeyEvent.ReplaceT9Composition(
        expectedSource = expectedSource,
        replacementRawInput = replacementRawInput
    )
    RimeEngineCommand.ExpandCandidates -> ChineseKeyEvent.ExpandCandidates
    RimeEngineCommand.Reset -> ChineseKeyEvent.Reset
}
