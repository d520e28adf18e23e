/*
 * Routes keyboard events, native partial edits and a one-time draft rehydration to a single
 * composition engine, and keeps the last published composition snapshot. Every accepted change
 * passes through publish. Publish compares the candidate view identity of the previous and next
 * snapshots, raises a revision counter when they differ, stamps that revision into every candidate
 * id, and reuses the previous candidate lists when nothing changed. Candidate selection and
 * load-more requests that carry an older revision are rejected as stale. When the revision reaches
 * Long.MAX_VALUE the session enters a permanent exhausted state, resets the engine, and fails
 * every later call.
 */
package ai.prileno.keyboard.rime.ime

/**
 * The native-partial and rehydration paths also need the wrapped engine to implement the matching
 * optional engine interface; when it does not, they report failure without calling the engine.
 */
class TextInputSession(
    private val compositionEngine: ChineseCompositionEngine,
) : ChineseInputEngine, FreshDraftRehydratingChineseInputEngine, NativePartialEditingChineseInputEngine {
    /**
     * The snapshot last stored by compositionResult, publish or the reset helpers; isComposing and
     * the staleness checks read it.
     */
    private var composition = ChineseCompositionSnapshot.EMPTY
    /**
     * True only until the first call to reset, handle, handleNativePartial or rehydrateFreshDraft;
     * rehydrateFreshDraft requires it.
     */
    private var pristineSession = true
    /**
     * Starts at INITIAL and grows by one each time the candidate view identity changes; its value
     * is copied into every published candidate id.
     */
    private var candidateSnapshotRevision = CandidateSnapshotRevision.INITIAL
    /**
     * Once set it is never cleared, so all later entry points return the IDENTITY_SPACE_EXHAUSTED
     * failure.
     */
    private var candidateIdentitySpaceExhausted = false

    /**
     * Tests the displayed preedit, not the raw input, so a snapshot with raw input but an empty
     * preedit counts as idle.
     */
    private val isComposing: Boolean
        get() = composition.displayPreedit.isNotEmpty()

    override fun reset() {
        // Clears pristine even when the session is already exhausted.
        pristineSession = false
        if (candidateIdentitySpaceExhausted) return
        // Checked before mutating decoder state.
        if (candidateSnapshotRevision.value == Long.MAX_VALUE) {
            enterCandidateIdentitySpaceExhaustion()
            return
        }
        // Captured before resetState so that publish can compare the old and new candidate
        // identities.
        val previous = composition
        resetState()
        // The published result is discarded because reset returns nothing; the call exists to
        // update composition and the revision.
        publish(ChineseInputResult(composition), previous)
    }

    private fun resetState() {
        composition = emptyComposition()
        compositionEngine.reset()
    }

    override fun handle(event: ChineseKeyEvent): ChineseInputResult {
        pristineSession = false
        // Exhaustion is checked first, so an exhausted session never forwards events to the
        // engine.
        if (candidateIdentitySpaceExhausted) return candidateIdentitySpaceFailure()
        // Keep the ordinary identity space half-open: after this delivery the
        // successor of the current revision is still representable.
        if (candidateSnapshotRevision.value == Long.MAX_VALUE) {
            return enterCandidateIdentitySpaceExhaustion()
        }
        // Taken before dispatch, because several branches overwrite composition through
        // compositionResult before publish runs.
        val previous = composition
        val result = when (event) {
            is ChineseKeyEvent.InputLetter -> inputLetter(event.value)
            is ChineseKeyEvent.CommitLiteral -> commitLiteral(event.value)
            ChineseKeyEvent.CommitCompositionText -> commitCompositionText()
            ChineseKeyEvent.Backspace -> backspace()
            is ChineseKeyEvent.SetCompositionRawSelection -> {
                setCompositionRawSelection(event.rawSelection)
            }
            ChineseKeyEvent.Space -> space()
            ChineseKeyEvent.ReturnKey -> returnKey()
            is ChineseKeyEvent.SelectCandidate -> selectCandidate(event.id)
            is ChineseKeyEvent.ChangeCandidatePage -> changeCandidatePage(event.backward)
            is ChineseKeyEvent.LoadMoreCandidates -> loadMoreCandidates(event.after)
            is ChineseKeyEvent.ReplaceT9Composition -> {
                replaceT9Composition(event.replacementRawInput, event.expectedSource)
            }
            ChineseKeyEvent.ExpandCandidates -> expandCandidates()
            // Unlike reset(), this path returns its result and is subject to the revision guard
            // above.
            ChineseKeyEvent.Reset -> {
                resetState()
                ChineseInputResult(composition)
            }
        }
        return publish(result, previous)
    }

    /**
     * Accepted only when the phase is NATIVE_OWNED_PARTIAL and both the logical selection and the
     * decoder caret sit collapsed at the end of the raw input; for raw input of 5 scalars both
     * must be offset 5, and a caret at 3 fails.
     */
    override fun handleNativePartial(request: NativePartialEditRequest): ChineseInputResult {
        pristineSession = false
        if (candidateIdentitySpaceExhausted) return candidateIdentitySpaceFailure()
        if (candidateSnapshotRevision.value == Long.MAX_VALUE) {
            return enterCandidateIdentitySpaceExhaustion()
        }
        val previous = composition
        // A null count is treated as a failure by the check below.
        val offsetCount = RawInputOffsetMapper.scalarCount(previous.rawInput)
        if (
            offsetCount == null ||
            previous.phase != ChineseCompositionPhase.NATIVE_OWNED_PARTIAL ||
            previous.logicalRawSelection !=
                RawInputRange.collapsed(RawInputOffset(offsetCount)) ||
            previous.decoderQueryCaret != RawInputOffset(offsetCount)
        ) {
            return nativePartialFailure(previous)
        }
        val nativeEngine = compositionEngine as? NativePartialEditingCompositionEngine
            ?: return nativePartialFailure(previous)
        val result = try {
            nativeEngine.handleNativePartial(request)
        } catch (_: RuntimeException) {
            return nativePartialFailure(previous)
        }
        val applied = result.commandOutcome == EngineCommandOutcome.Applied
        val nativeFailed = result.commandOutcome == EngineCommandOutcome.Failed(
            EngineCommandFailureCategory.NATIVE_ERROR,
        )
        // Any outcome other than Applied or Failed(NATIVE_ERROR), such as a rejection, collapses
        // into the generic native failure.
        if (!applied && !nativeFailed) return nativePartialFailure(previous)
        if (nativeFailed) {
            // Keeps the engine's other result fields but restores the previous composition and
            // drops host actions; nothing is published, so the revision stays the same.
            return result.copy(
                composition = previous,
                hostActions = emptyList(),
                keyDisposition = ChineseKeyDisposition.NOT_HANDLED,
            )
        }
        // The topology check runs on the engine's untagged snapshot, before publish retags it.
        if (!hasValidNativePartialCandidateTopology(result.composition)) {
            return nativePartialFailure(previous)
        }
        // Either a single non-empty insert that clears the composition, or no
        // host action with a remaining preedit.
        val edit = result.hostActions.singleOrNull()
        // Requires the composition to equal EMPTY exactly, so an insert of two characters that
        // leaves any preedit or other state fails; an empty preedit with no host action also
        // fails.
        val committedInsert = edit is HostTextEdit.InsertText &&
            edit.text.isNotEmpty() &&
            result.composition == ChineseCompositionSnapshot.EMPTY
        val preeditOnly = result.hostActions.isEmpty() &&
            result.composition.displayPreedit.isNotEmpty()
        if (!committedInsert && !preeditOnly) return nativePartialFailure(previous)
        return publish(result, previous)
    }

    /**
     * Leaves the stored composition untouched and reports the snapshot passed in as the stable
     * one.
     */
    private fun nativePartialFailure(stableComposition: ChineseCompositionSnapshot): ChineseInputResult =
        ChineseInputResult(
            composition = stableComposition,
            keyDisposition = ChineseKeyDisposition.NOT_HANDLED,
            commandOutcome = EngineCommandOutcome.Failed(EngineCommandFailureCategory.NATIVE_ERROR),
        )

    override fun rehydrateFreshDraft(target: RebuildableDraftRecoveryTarget): FreshDraftRehydrateResult {
        // Recovery is only valid for an untouched session.
        if (
            !pristineSession ||
            candidateIdentitySpaceExhausted ||
            candidateSnapshotRevision != CandidateSnapshotRevision.INITIAL ||
            composition != ChineseCompositionSnapshot.EMPTY
        ) {
            // A failed precondition also uses up the session's single rehydration chance.
            pristineSession = false
            return FreshDraftRehydrateResult.Failed(
                FreshDraftRehydrateFailureCategory.ENGINE_NOT_PRISTINE,
            )
        }
        // Only one rehydration attempt per session, whatever its outcome.
        pristineSession = false
        val rehydratingEngine =
            compositionEngine as? FreshDraftRehydratingCompositionEngine
                ?: return FreshDraftRehydrateResult.Failed(
                    FreshDraftRehydrateFailureCategory.ENGINE_CONTRACT_VIOLATION,
                )
        val engineResult = rehydratingEngine.rehydrateFreshDraft(target)
        val applied = when (engineResult) {
            is FreshDraftRehydrateResult.Failed -> return engineResult
            is FreshDraftRehydrateResult.Applied -> engineResult
        }
        if (!applied.composition.hasSameCompositionCoreAs(target.expectedCompositionCore)) {
            // No success is made visible unless the returned core matches the target.
            return FreshDraftRehydrateResult.Failed(
                FreshDraftRehydrateFailureCategory.CORE_MISMATCH,
            )
        }
        // Previous is the EMPTY composition, so the revision advances whenever the rehydrated
        // snapshot's candidate identity differs from the empty one.
        val published = publish(
            ChineseInputResult(composition = applied.composition),
            composition,
        ).composition
        // Rechecks the snapshot publish actually stored, because publish returns the exhaustion
        // result's composition in place of the tagged one.
        if (!published.hasSameCompositionCoreAs(target.expectedCompositionCore)) {
            return FreshDraftRehydrateResult.Failed(
                FreshDraftRehydrateFailureCategory.CORE_MISMATCH,
            )
        }
        return FreshDraftRehydrateResult.Applied(published)
    }

    /**
     * A single character is tried as a T9 code first, then as a lowercase letter. Longer strings
     * must be all a–z and go to the engine as one InputCompositionText event; "ni" is sent whole,
     * while "Ni" and "" are not handled.
     */
    private fun inputLetter(value: String): ChineseInputResult {
        if (value.length == 1) {
            val code = value[0]
            if (T9CompositionCode.matches(code)) return inputT9Code(code)
            if (code !in 'a'..'z') return notHandled()
            return feedCompositionCode(code)
        }
        if (value.isNotEmpty() && value.all { it in 'a'..'z' }) {
            return compositionResult(
                compositionEngine.handle(ChineseCompositionEvent.InputCompositionText(value)),
            )
        }
        return notHandled()
    }

    private fun inputT9Code(code: Char): ChineseInputResult {
        return feedCompositionCode(code)
    }

    private fun feedCompositionCode(code: Char): ChineseInputResult {
        return compositionResult(
            compositionEngine.handle(ChineseCompositionEvent.InputCompositionCode(code)),
        )
    }

    private fun commitLiteral(value: String): ChineseInputResult {
        // An empty literal, or any literal while a preedit exists, is declined. Otherwise the text
        // is inserted and composition is emptied without calling the engine.
        if (value.isEmpty()) return notHandled()
        if (isComposing) return notHandled()
        composition = emptyComposition()
        return ChineseInputResult(composition, listOf(HostTextEdit.InsertText(value)))
    }

    private fun commitCompositionText(): ChineseInputResult {
        // When idle this returns EMPTY rather than the stored composition, with NOT_HANDLED.
        if (!isComposing) {
            return ChineseInputResult(
                ChineseCompositionSnapshot.EMPTY,
                keyDisposition = ChineseKeyDisposition.NOT_HANDLED,
            )
        }
        // When the snapshot has no commit text, neither the engine nor composition changes.
        val commit = composition.compositionTextCommitOrNull() ?: return notHandled()
        // The engine is reset before the local snapshot is cleared, so both agree that composition
        // ended.
        compositionEngine.reset()
        composition = emptyComposition()
        return ChineseInputResult(composition, listOf(HostTextEdit.InsertText(commit)))
    }

    private fun backspace(): ChineseInputResult {
        if (isComposing) {
            return compositionResult(compositionEngine.handle(ChineseCompositionEvent.Backspace))
        }
        // When idle the host delete is suggested, but the key is still marked NOT_HANDLED.
        return ChineseInputResult(
            ChineseCompositionSnapshot.EMPTY,
            listOf(HostTextEdit.DeleteBackward),
            keyDisposition = ChineseKeyDisposition.NOT_HANDLED,
        )
    }

    private fun setCompositionRawSelection(rawSelection: RawInputRange): ChineseInputResult {
        if (!isComposing) return notHandled()
        // Ranges that do not map exactly onto the current raw input are rejected before the engine
        // sees them.
        if (!RawInputOffsetMapper.isExactRange(composition.rawInput, rawSelection)) {
            return rejected(EngineCommandRejectionReason.INVALID_OFFSET)
        }
        return compositionResult(
            compositionEngine.handle(ChineseCompositionEvent.SetRawSelection(rawSelection)),
        )
    }

    private fun space(): ChineseInputResult {
        if (isComposing) {
            return compositionResultAfterPossibleCommit(
                compositionEngine.handle(ChineseCompositionEvent.Space),
            )
        }
        // When idle a plain space insert is proposed, marked NOT_HANDLED.
        return ChineseInputResult(
            ChineseCompositionSnapshot.EMPTY,
            listOf(HostTextEdit.InsertText(" ")),
            keyDisposition = ChineseKeyDisposition.NOT_HANDLED,
        )
    }

    private fun returnKey(): ChineseInputResult {
        if (isComposing) {
            val result =
                compositionEngine.handle(
                    if (composition.inputDomain == ChineseCompositionInputDomain.T9) {
                        // T9 compositions map Return to the engine's Space event.
                        ChineseCompositionEvent.Space
                    } else {
                        ChineseCompositionEvent.ReturnKey
                    },
                )
            // An empty, unconsumed decoder result falls through to the host
            // newline instead of swallowing the key.
            if (
                result.keyDisposition == ChineseKeyDisposition.CONSUMED ||
                result.hostActions.isNotEmpty() ||
                result.composition.displayPreedit.isNotEmpty()
            ) {
                return compositionResultAfterPossibleCommit(result)
            }
        }
        // Reached when idle, or when the engine neither consumed the key nor produced actions or a
        // preedit.
        return ChineseInputResult(
            ChineseCompositionSnapshot.EMPTY,
            listOf(HostTextEdit.InsertLineBreak),
            keyDisposition = ChineseKeyDisposition.NOT_HANDLED,
        )
    }

    private fun selectCandidate(id: ChineseCandidateID): ChineseInputResult {
        // Only the revision is compared; there is no isComposing check, so the engine decides for
        // a matching id while idle.
        if (id.candidateSnapshotRevision != composition.candidateSnapshotRevision) {
            return rejected(EngineCommandRejectionReason.STALE_CANDIDATE)
        }
        return compositionResultAfterPossibleCommit(
            compositionEngine.handle(ChineseCompositionEvent.SelectCandidate(id)),
        )
    }

    private fun changeCandidatePage(backward: Boolean): ChineseInputResult {
        if (!isComposing) return notHandled()
        return compositionResult(
            compositionEngine.handle(ChineseCompositionEvent.ChangeCandidatePage(backward)),
        )
    }

    private fun loadMoreCandidates(after: ChineseCandidateID): ChineseInputResult {
        // Staleness is checked before the composing state, so an old id is reported as stale even
        // when idle.
        if (after.candidateSnapshotRevision != composition.candidateSnapshotRevision) {
            return rejected(EngineCommandRejectionReason.STALE_CANDIDATE)
        }
        if (!isComposing || !composition.shouldLoadMoreExpandedCandidates(after)) return notHandled()
        return compositionResult(
            compositionEngine.handle(ChineseCompositionEvent.LoadMoreCandidates(after)),
        )
    }

    private fun expandCandidates(): ChineseInputResult {
        if (!isComposing) return notHandled()
        return compositionResult(compositionEngine.handle(ChineseCompositionEvent.ExpandCandidates))
    }

    private fun replaceT9Composition(
        replacementRawInput: String,
        expectedSource: T9CompositionSource,
    ): ChineseInputResult {
        // The source derived from the current composition must equal the caller's expectation,
        // otherwise the edit is treated as stale.
        val currentSource = T9CompositionSource.from(composition)
        if (currentSource != expectedSource) {
            return rejected(EngineCommandRejectionReason.STALE_COMPOSITION)
        }
        return compositionResult(
            compositionEngine.handle(ChineseCompositionEvent.SetInput(replacementRawInput)),
        )
    }

    private fun compositionResult(result: ChineseInputResult): ChineseInputResult {
        // Stores the engine's untagged snapshot; publish later retags it and may replace it.
        composition = result.composition
        return result
    }

    private fun compositionResultAfterPossibleCommit(result: ChineseInputResult): ChineseInputResult {
        // Any host action counts as a commit: the engine is reset and the composition emptied,
        // while actions, disposition, diagnostic and outcome are kept. For example, a Space that
        // yields InsertText leaves an empty composition.
        if (result.hostActions.isEmpty()) return compositionResult(result)
        compositionEngine.reset()
        composition = emptyComposition()
        return compositionResult(
            ChineseInputResult(
                composition = composition,
                hostActions = result.hostActions,
                keyDisposition = result.keyDisposition,
                diagnostic = result.diagnostic,
                commandOutcome = result.commandOutcome,
            ),
        )
    }

    private fun notHandled(): ChineseInputResult {
        // Keeps the current composition and changes no state.
        return ChineseInputResult(composition, keyDisposition = ChineseKeyDisposition.NOT_HANDLED)
    }

    private fun rejected(reason: EngineCommandRejectionReason): ChineseInputResult {
        return ChineseInputResult(
            composition,
            keyDisposition = ChineseKeyDisposition.NOT_HANDLED,
            commandOutcome = EngineCommandOutcome.Rejected(reason),
        )
    }

    private fun publish(
        result: ChineseInputResult,
        previous: ChineseCompositionSnapshot,
    ): ChineseInputResult {
        // For example, at revision 4 with identity A before and B after, the revision becomes 5
        // and every candidate id gets 5. If the identity is unchanged the revision stays 4 and the
        // previous candidate lists are reused.
        val previousIdentity = EngineCandidateViewIdentity.from(previous)
        val nextIdentity = EngineCandidateViewIdentity.from(result.composition)
        // Advancing fails only at Long.MAX_VALUE, which switches to the exhaustion failure.
        if (nextIdentity != previousIdentity && !advanceCandidateSnapshotRevision()) {
            return enterCandidateIdentitySpaceExhaustion()
        }
        val tagged = withCandidateSnapshotRevision(result.composition, candidateSnapshotRevision)
        // Tagging must come first, because the reuse check compares the tagged revision with the
        // previous one.
        composition = reusingCandidateCapabilitiesFrom(tagged, previous)
        return result.copy(composition = composition)
    }

    private fun advanceCandidateSnapshotRevision(): Boolean {
        val current = candidateSnapshotRevision
        // Refuses to wrap, so the counter never overflows past Long.MAX_VALUE.
        if (current.value == Long.MAX_VALUE) return false
        candidateSnapshotRevision = CandidateSnapshotRevision(current.value + 1L)
        return true
    }

    private fun enterCandidateIdentitySpaceExhaustion(): ChineseInputResult {
        // Repeated calls only report the failure; the engine is reset once.
        if (candidateIdentitySpaceExhausted) return candidateIdentitySpaceFailure()
        candidateIdentitySpaceExhausted = true
        // Best-effort cleanup must not mask the fault.
        try {
            // Any Throwable from the reset is swallowed so that the exhaustion result is still
            // returned.
            compositionEngine.reset()
        } catch (_: Throwable) {
        }
        composition = emptyComposition()
        return candidateIdentitySpaceFailure()
    }

    private fun candidateIdentitySpaceFailure(): ChineseInputResult {
        return ChineseInputResult(
            composition,
            keyDisposition = ChineseKeyDisposition.NOT_HANDLED,
            commandOutcome = EngineCommandOutcome.Failed(
                EngineCommandFailureCategory.IDENTITY_SPACE_EXHAUSTED,
            ),
        )
    }

    private fun emptyComposition(): ChineseCompositionSnapshot {
        // The empty snapshot carries the current revision, so the next publish compares against
        // the same counter.
        return ChineseCompositionSnapshot.EMPTY.copy(candidateSnapshotRevision = candidateSnapshotRevision)
    }

    private fun hasValidNativePartialCandidateTopology(
        snapshot: ChineseCompositionSnapshot,
    ): Boolean {
        // Both the current page and the expanded pool must be consistent
        // with the snapshot they belong to.
        val pageValid = snapshot.generation >= 0 &&
            snapshot.candidatePage.pageSize >= 0 &&
            snapshot.candidatePage.pageNo >= 0 &&
            snapshot.candidates.size <= snapshot.candidatePage.pageSize &&
            (
                snapshot.candidatePage.highlightedCandidateIndex == -1 ||
                    snapshot.candidatePage.highlightedCandidateIndex in snapshot.candidates.indices
                ) &&
            isValidCandidateTopology(
                snapshot.candidates,
                snapshot,
                ChineseCandidateSource.RIME_PAGE,
                requireIndexMatchesPosition = true,
            )
        val pool = snapshot.expandedCandidatePool
        // The pool ceiling must equal the policy maximum, and hasMore is allowed only with a
        // positive batch size and room below the ceiling.
        val poolValid = pool.maximumCandidateCount == ChineseCandidateLoadingPolicy.MAXIMUM_EXPANDED_CANDIDATE_COUNT &&
            pool.batchSize in 0..ChineseCandidateLoadingPolicy.EXPANDED_CANDIDATE_BATCH_SIZE &&
            pool.candidates.size <= pool.maximumCandidateCount &&
            (!pool.hasMore || (
                pool.batchSize > 0 && pool.candidates.size < pool.maximumCandidateCount
            )) &&
            isValidCandidateTopology(
                pool.candidates,
                snapshot,
                ChineseCandidateSource.RIME_LIST,
                requireIndexMatchesPosition = true,
            )
        return pageValid && poolValid
    }

    private fun isValidCandidateTopology(
        candidates: List<ChineseCandidate>,
        snapshot: ChineseCompositionSnapshot,
        expectedSource: ChineseCandidateSource,
        requireIndexMatchesPosition: Boolean,
    ): Boolean {
        // Stores source and index pairs; HashSet.add returns false on a duplicate, which stops all
        // and fails the list.
        val identities = HashSet<Pair<ChineseCandidateSource, Int>>(candidates.size)
        // Each candidate needs the expected source, an index equal to its position, the snapshot's
        // generation, non-empty text equal to stableText, and a rank equal to its index. For
        // example, ids 0,1 pass, while 0,2 fail at position 1.
        return candidates.withIndex().all { (position, candidate) ->
            candidate.id.source == expectedSource &&
                candidate.id.index >= 0 &&
                (!requireIndexMatchesPosition || candidate.id.index == position) &&
                candidate.id.generation == snapshot.generation &&
                candidate.text.isNotEmpty() &&
                candidate.id.stableText == candidate.text &&
                candidate.rank == candidate.id.index &&
                identities.add(candidate.id.source to candidate.id.index)
        }
    }

    private fun retagCandidate(
        candidate: ChineseCandidate,
        candidateSnapshotRevision: CandidateSnapshotRevision,
    ): ChineseCandidate {
        // Only the revision inside the id changes; the other candidate fields are copied.
        return candidate.copy(
            id = candidate.id.copy(candidateSnapshotRevision = candidateSnapshotRevision),
        )
    }

    private fun withCandidateSnapshotRevision(
        snapshot: ChineseCompositionSnapshot,
        candidateSnapshotRevision: CandidateSnapshotRevision,
    ): ChineseCompositionSnapshot {
        // Page candidates are always remapped; the pool is rebuilt only when it holds candidates.
        val tagged =
            if (snapshot.expandedCandidatePool.candidates.isEmpty()) {
                // An empty pool is reused as is.
                snapshot.expandedCandidatePool
            } else {
                ChineseExpandedCandidatePool(
                    candidates = snapshot.expandedCandidatePool.candidates.map {
                        retagCandidate(it, candidateSnapshotRevision)
                    },
                    batchSize = snapshot.expandedCandidatePool.batchSize,
                    hasMore = snapshot.expandedCandidatePool.hasMore,
                    maximumCandidateCount = snapshot.expandedCandidatePool.maximumCandidateCount,
                )
            }
        return snapshot.copy(
            candidates = snapshot.candidates.map {
                retagCandidate(it, candidateSnapshotRevision)
            },
            expandedCandidatePool = tagged,
            candidateSnapshotRevision = candidateSnapshotRevision,
        )
    }

    private fun reusingCandidateCapabilitiesFrom(
        next: ChineseCompositionSnapshot,
        previous: ChineseCompositionSnapshot,
    ): ChineseCompositionSnapshot {
        // When both the revision and the identity match, the previous candidate objects already
        // carry this revision, so they replace the freshly tagged copies.
        if (
            next.candidateSnapshotRevision == previous.candidateSnapshotRevision &&
            EngineCandidateViewIdentity.from(next) == EngineCandidateViewIdentity.from(previous)
        ) {
            return next.copy(
                candidates = previous.candidates,
                expandedCandidatePool = previous.expandedCandidatePool,
            )
        }
        return next
    }

}
