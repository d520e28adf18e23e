/*
 * Drives a native Rime session as a Chinese composition engine for full Pinyin and T9. Each
 * command from handle or handleNativePartial becomes a native key press, a whole-input replacement
 * or a candidate call. Most native updates pass through result, which stores the returned snapshot
 * as lastSnapshot and maps it into a ChineseCompositionSnapshot. Three pieces of local state must
 * stay consistent with that snapshot: the input domain chosen by the first key, an optional
 * logical selection that may exist only while the draft is a rebuildable full-Pinyin projection,
 * and an expanded candidate pool tied to one generation, raw input and preedit. Edits inside a
 * rebuildable draft are made by building the new raw string locally, replacing the whole native
 * input and then checking the native echo.
 */
package ai.prileno.keyboard.rime.ime

import ai.prileno.keyboard.rime.NativeRimeCandidateSession
import ai.prileno.keyboard.rime.RimeSessionSnapshot
import ai.prileno.keyboard.rime.RimeSessionUpdate

/**
 * Chinese composition engine backed by a native librime session, covering full Pinyin and T9 input.
 */
internal class RimePinyinCompositionEngine(
    private val session: NativeRimeCandidateSession,
    private val expandedCandidateBatchSize: Int = 30,
    private val maximumExpandedCandidateCount: Int = 120,
) : ChineseCompositionEngine, FreshDraftRehydratingCompositionEngine,
    NativePartialEditingCompositionEngine {
    /**
     * Every host-facing snapshot is mapped from this value. result, handleNativePartial and reset
     * replace it together with the domain, pool and selection upkeep, so those fields stay
     * consistent with it.
     */
    private var lastSnapshot: RimeSessionSnapshot = session.currentSnapshot()
    /**
     * Candidates fetched beyond the current page. They are shown only while the pool's generation,
     * raw input and preedit equal lastSnapshot's. The all-default instance is what
     * rehydrateFreshDraft compares against to confirm that no pool is held.
     */
    private var expandedPool = ExpandedPool()
    // Only a fully fresh instance may rehydrate a draft. This latch only ever goes from true to false.
    private var pristineSession = true
    /**
     * Set by the first key of a composition and reset to FULL_PINYIN whenever the session has no
     * composition. It decides which keys are accepted and whether a draft counts as rebuildable
     * full Pinyin.
     */
    private var compositionInputDomain = ChineseCompositionInputDomain.FULL_PINYIN
    // Logical selection inside a rebuildable full-Pinyin draft; null means collapsed at the raw end.
    private var draftLogicalRawSelection: RawInputRange? = null

    /**
     * Every command clears the pristine latch before dispatch, so even an ignored or failed
     * command blocks later rehydration. Any RuntimeException from a branch, including the
     * invariant checks further down, becomes an empty composition with an EngineError diagnostic
     * and a NATIVE_ERROR outcome instead of propagating.
     */
    override fun handle(event: ChineseCompositionEvent): ChineseInputResult {
        pristineSession = false
        return try {
            when (event) {
                is ChineseCompositionEvent.InputCompositionCode -> {
                    inputCompositionCode(event.value)
                }
                is ChineseCompositionEvent.InputCompositionText -> {
                    inputCompositionText(event.value)
                }
                ChineseCompositionEvent.Backspace -> backspace()
                is ChineseCompositionEvent.SetRawSelection -> setRawSelection(event.rawSelection)
                ChineseCompositionEvent.Space -> keyWhenComposing(XK_SPACE)
                ChineseCompositionEvent.ReturnKey -> returnKey()
                is ChineseCompositionEvent.SelectCandidate -> selectCandidate(event.id)
                is ChineseCompositionEvent.ChangeCandidatePage -> changeCandidatePage(event.backward)
                is ChineseCompositionEvent.LoadMoreCandidates -> loadMoreCandidates(event.after)
                is ChineseCompositionEvent.SetInput -> setInput(event.rawInput)
                ChineseCompositionEvent.ExpandCandidates -> expandCandidates()
                // Reset does not go through result, so it reports only the fresh snapshot built
                // from the state that reset() has just set.
                ChineseCompositionEvent.Reset -> {
                    reset()
                    ChineseInputResult(snapshot())
                }
            }
        } catch (failure: RuntimeException) {
            // After a native error, reset best-effort. If that recovery call also throws, fall back to
            // an empty local state.
            val message = failure.message ?: failure.toString()
            // On success, reset() also clears the pool, the selection and the domain, so the
            // engine matches the re-read native state.
            try {
                reset()
            } catch (resetFailure: RuntimeException) {
                // The local fields are cleared by hand here because reset() may have thrown before
                // assigning them.
                lastSnapshot = RimeSessionSnapshot()
                expandedPool = ExpandedPool()
                draftLogicalRawSelection = null
                compositionInputDomain = ChineseCompositionInputDomain.FULL_PINYIN
            }
            // The composition is empty whichever recovery path ran, and the failure text travels
            // only in the diagnostic.
            ChineseInputResult(
                composition = ChineseCompositionSnapshot.EMPTY,
                diagnostic = ChineseInputDiagnostic.EngineError(message),
                commandOutcome = EngineCommandOutcome.Failed(EngineCommandFailureCategory.NATIVE_ERROR),
            )
        }
    }

    /**
     * Sends exactly one key to a native-owned partial composition whose raw caret is at the end, and
     * accepts the result only if it matches the expected terminal state; otherwise it fails without
     * changing the stored snapshot.
     */
    override fun handleNativePartial(request: NativePartialEditRequest): ChineseInputResult {
        pristineSession = false
        // The prior snapshot is captured so that every failed check can return the unchanged
        // composition. lastSnapshot is overwritten only after validation accepts the native reply.
        val before = lastSnapshot
        val beforeSnapshot = try {
            snapshot(before)
        } catch (failure: RuntimeException) {
            return failNativePartial(ChineseCompositionSnapshot.EMPTY)
        }
        // The raw end is the scalar count. For example, for raw "zhong" the count is 5, and the
        // raw caret, logical selection and decoder caret must all be at offset 5.
        val beforeLength = RawInputOffsetMapper.scalarCount(before.rawInput)
            ?: return failNativePartial(beforeSnapshot)
        val boundarySelection = RawInputRange.collapsed(RawInputOffset(beforeLength))
        // These four conditions pin the state to a native-owned partial with every caret at the
        // raw end. Any other state, including a rebuildable draft, is refused before a key is
        // sent.
        val beforeNativeParserPartial =
            beforeSnapshot.phase == ChineseCompositionPhase.NATIVE_OWNED_PARTIAL &&
                RawInputOffsetMapper.rawOffset(before.rawInput, before.rawCaret) == RawInputOffset(beforeLength) &&
                beforeSnapshot.logicalRawSelection == boundarySelection &&
                beforeSnapshot.decoderQueryCaret == RawInputOffset(beforeLength)
        if (!hasComposition(before) || !beforeNativeParserPartial) {
            return failNativePartial(beforeSnapshot)
        }

        return try {
            val key = when (request) {
                // Backspace is sent as the revert key rather than a native Backspace. Append sends
                // the code of its scalar.
                NativePartialEditRequest.Backspace -> REVERT_KEY
                is NativePartialEditRequest.Append -> request.text.scalar.code
            }
            val update = session.processKey(key, 0)
            // A null result means the native reply did not match the expected terminal state. The
            // key has already been processed natively, but the stored snapshot, pool and selection
            // are left as they were.
            val terminal = validateNativePartialTerminal(request, before, beforeSnapshot, update)
                ?: return failNativePartial(beforeSnapshot)

            lastSnapshot = update.snapshot
            if (!hasComposition(update.snapshot)) {
                compositionInputDomain = ChineseCompositionInputDomain.FULL_PINYIN
            }
            // This repeats result()'s domain and pool upkeep, because this path builds its own
            // result from validateNativePartialTerminal.
            if (!before.hasSameExpandedPoolIdentityAs(update.snapshot)) {
                expandedPool = ExpandedPool()
            }
            // A native-owned partial never carries a logical selection, so none survives this
            // path.
            draftLogicalRawSelection = null
            terminal
        } catch (failure: RuntimeException) {
            failNativePartial(beforeSnapshot, failure)
        }
    }

    /**
     * Returns the result to accept, or null when the update is unhandled, when it commits text in
     * any case other than a Backspace ending in exact idle, when it loses the composition, when it
     * leaves the raw caret away from the end, or when it does not show the one expected change.
     */
    private fun validateNativePartialTerminal(
        request: NativePartialEditRequest,
        before: RimeSessionSnapshot,
        beforeSnapshot: ChineseCompositionSnapshot,
        update: RimeSessionUpdate,
    ): ChineseInputResult? {
        if (!update.handled) return null

        val after = update.snapshot
        if (update.commitText.isNotEmpty()) {
            // A commit is only accepted for a Backspace that leaves the session exactly idle.
            if (
                request != NativePartialEditRequest.Backspace ||
                !after.isExactIdleTerminal()
            ) {
                return null
            }
            return ChineseInputResult(
                composition = ChineseCompositionSnapshot.EMPTY,
                hostActions = listOf(HostTextEdit.InsertText(update.commitText)),
                commandOutcome = EngineCommandOutcome.Applied,
            )
        }
        // Without a commit, a composition must survive; a composition that vanished without commit
        // text counts as a mismatch.
        if (!hasComposition(after)) return null

        val afterLength = RawInputOffsetMapper.scalarCount(after.rawInput) ?: return null
        val collapsed = RawInputOffsetMapper.rawOffset(after.rawInput, after.rawCaret) == RawInputOffset(afterLength)
        if (!collapsed) return null

        val afterSnapshot = snapshot(after)
        val expectedNativePartial =
            when (request) {
                NativePartialEditRequest.Backspace ->
                    // With unchanged raw input the preedit must visibly change; otherwise exactly one
                    // trailing raw scalar must have been removed.
                    if (after.rawInput == before.rawInput) {
                        afterSnapshot.displayPreedit != beforeSnapshot.displayPreedit &&
                            !afterSnapshot.hasSameCompositionCoreAs(beforeSnapshot) &&
                            afterSnapshot.phase in setOf(
                                ChineseCompositionPhase.NATIVE_OWNED_PARTIAL,
                                ChineseCompositionPhase.REBUILDABLE_DRAFT,
                            )
                    } else {
                        after.rawInput == before.rawInput.removingOneExactSuffixScalarOrNull() &&
                            afterSnapshot.phase == ChineseCompositionPhase.NATIVE_OWNED_PARTIAL
                    }
                is NativePartialEditRequest.Append ->
                    after.rawInput == before.rawInput + request.text.value &&
                        afterSnapshot.phase == ChineseCompositionPhase.NATIVE_OWNED_PARTIAL
            }
        if (!expectedNativePartial) return null

        return ChineseInputResult(
            composition = afterSnapshot,
            commandOutcome = EngineCommandOutcome.Applied,
        )
    }

    /**
     * Keeps the given composition visible, marks the key NOT_HANDLED and reports NATIVE_ERROR. A
     * diagnostic is attached only when an exception was caught, so validation mismatches carry no
     * message.
     */
    private fun failNativePartial(
        stableComposition: ChineseCompositionSnapshot,
        failure: RuntimeException? = null,
    ): ChineseInputResult = ChineseInputResult(
        composition = stableComposition,
        keyDisposition = ChineseKeyDisposition.NOT_HANDLED,
        diagnostic = failure?.let { ChineseInputDiagnostic.EngineError(it.message ?: it.toString()) },
        commandOutcome = EngineCommandOutcome.Failed(EngineCommandFailureCategory.NATIVE_ERROR),
    )

    /**
     * Requires the latch still set, no logical selection, the default pool and an exactly idle
     * generation-zero session. A refused call also clears the latch, and no code here sets it back
     * to true.
     */
    override fun rehydrateFreshDraft(
        target: RebuildableDraftRecoveryTarget,
    ): FreshDraftRehydrateResult {
        // Rehydration is only allowed on an untouched engine with an exactly idle native session.
        if (
            !pristineSession ||
            draftLogicalRawSelection != null ||
            expandedPool != ExpandedPool() ||
            !isExactFreshIdle(lastSnapshot)
        ) {
            pristineSession = false
            return FreshDraftRehydrateResult.Failed(
                FreshDraftRehydrateFailureCategory.ENGINE_NOT_PRISTINE,
            )
        }

        // A fresh session gets exactly one replacement attempt; native failures are reported as results.
        pristineSession = false
        // replacePinyinDraft throws NativeDraftReplacementRejected when setInput is unhandled, and
        // IllegalStateException when the native echo differs. Both are caught below and turned
        // into failure results.
        return try {
            val composition = replacePinyinDraft(target.rawInput, target.logicalRawSelection)
            // If text was committed during replacement, the native side did not simply hold the
            // draft, so the attempt is reported as a partial failure.
            if (composition.hostActions.isNotEmpty()) {
                FreshDraftRehydrateResult.Failed(
                    FreshDraftRehydrateFailureCategory.NATIVE_ERROR_OR_PARTIAL,
                )
            } else if (
                !composition.composition.hasSameCompositionCoreAs(
                    target.expectedCompositionCore,
                )
            ) {
                // The replaced input stays in the native session and in lastSnapshot, even though
                // the rebuilt core is reported as a mismatch.
                FreshDraftRehydrateResult.Failed(
                    FreshDraftRehydrateFailureCategory.CORE_MISMATCH,
                )
            } else {
                FreshDraftRehydrateResult.Applied(composition.composition)
            }
        } catch (_: NativeDraftReplacementRejected) {
            // This catch must stay before the RuntimeException catch, because
            // NativeDraftReplacementRejected is itself a RuntimeException.
            FreshDraftRehydrateResult.Failed(FreshDraftRehydrateFailureCategory.NATIVE_REJECTED)
        } catch (_: RuntimeException) {
            FreshDraftRehydrateResult.Failed(
                FreshDraftRehydrateFailureCategory.NATIVE_ERROR_OR_PARTIAL,
            )
        }
    }

    /**
     * Reset clears the pristine latch too, so it cannot make the engine eligible for rehydration
     * again.
     */
    override fun reset() {
        pristineSession = false
        compositionInputDomain = ChineseCompositionInputDomain.FULL_PINYIN
        // Always reset native state, even when no composition is visible.
        session.reset()
        // The snapshot is re-read after the reset rather than assumed empty, so lastSnapshot
        // reflects what the native side reports.
        lastSnapshot = session.currentSnapshot()
        expandedPool = ExpandedPool()
        draftLogicalRawSelection = null
    }

    /**
     * Only lowercase ASCII letters and T9 codes are taken. Anything else goes back to the host as
     * NOT_HANDLED.
     */
    private fun inputCompositionCode(value: Char): ChineseInputResult {
        if (value !in 'a'..'z' && !T9CompositionCode.matches(value)) return notHandled()
        if (!hasComposition(lastSnapshot)) {
            // The first key of a new composition chooses its input domain.
            compositionInputDomain = if (T9CompositionCode.matches(value)) {
                ChineseCompositionInputDomain.T9
            } else {
                ChineseCompositionInputDomain.FULL_PINYIN
            }
        } else if (T9CompositionCode.matches(value) && compositionInputDomain != ChineseCompositionInputDomain.T9) {
            // T9 keys are not mixed into a full-Pinyin composition.
            return notHandled()
        }

        // With a logical selection, a letter replaces the selected raw range of the draft.
        draftLogicalRawSelection?.let { logicalSelection ->
            return when {
                // Inside a logical selection only letters are accepted; a T9 key there is returned
                // as NOT_HANDLED.
                value in 'a'..'z' -> {
                    // A stored selection must imply a rebuildable draft. Reaching this point
                    // without one breaks that invariant, and handle reports the exception as an
                    // engine error.
                    if (!lastSnapshot.hasExactRebuildableFullPinyinProjection()) {
                        throw IllegalStateException("Logical raw selection escaped a rebuildable draft")
                    }
                    val surface = lastSnapshot.rawInput
                    val start = checkNotNull(
                        RawInputOffsetMapper.utf16Index(surface, logicalSelection.start),
                    ) { "Invalid logical raw selection start" }
                    val endExclusive = checkNotNull(
                        RawInputOffsetMapper.utf16Index(surface, logicalSelection.endExclusive),
                    ) { "Invalid logical raw selection end" }
                    // Example: raw "zhonguo" with selection 5..5 and letter "g" becomes
                    // "zhongguo", with the caret collapsed at 6.
                    val edited =
                        surface.replaceRange(start, endExclusive, value.toString()).toString()
                    replacePinyinDraft(
                        edited,
                        RawInputRange.collapsed(RawInputOffset(logicalSelection.start.value + 1)),
                    )
                }
                else -> notHandled()
            }
        }

        // A composition that is not a rebuildable full-Pinyin draft only accepts further T9 keys.
        if (
            hasComposition(lastSnapshot) &&
            !lastSnapshot.hasExactRebuildableFullPinyinProjection()
        ) {
            // Here the composition is native-owned. Only T9 keys in a T9 composition reach the
            // session, and a letter is refused rather than appended.
            return if (
                compositionInputDomain == ChineseCompositionInputDomain.T9 &&
                T9CompositionCode.matches(value)
            ) {
                result(
                    session.processKey(value.code, 0),
                    preserveLogicalSelection = false,
                )
            } else {
                rejected(EngineCommandRejectionReason.UNSUPPORTED_COMPOSITION_EDIT)
            }
        }

        // Reached with no composition yet, or with a rebuildable draft and no logical selection.
        // The key is sent natively and no selection is kept.
        return result(
            session.processKey(value.code, 0),
            preserveLogicalSelection = false,
        )
    }

    /**
     * Inserts a run of lowercase letters into a rebuildable draft at the logical selection, or
     * else at the raw caret. With no composition it returns NOT_HANDLED, so text alone cannot
     * start a composition.
     */
    private fun inputCompositionText(value: String): ChineseInputResult {
        if (value.isEmpty() || value.any { it !in 'a'..'z' }) return notHandled()
        if (!hasComposition(lastSnapshot)) return notHandled()
        // Text can only be inserted into a rebuildable full-Pinyin draft.
        if (!lastSnapshot.hasExactRebuildableFullPinyinProjection()) {
            return rejected(EngineCommandRejectionReason.UNSUPPORTED_COMPOSITION_EDIT)
        }
        val surface = lastSnapshot.rawInput

        val selection = draftLogicalRawSelection ?: RawInputRange.collapsed(lastSnapshot.exactRawCaret())
        // The lambda returns from inputCompositionText, so an offset outside the raw input yields
        // INVALID_OFFSET instead of the exception that requireNotNull would throw.
        val start = requireNotNull(RawInputOffsetMapper.utf16Index(surface, selection.start)) {
            return rejected(EngineCommandRejectionReason.INVALID_OFFSET)
        }
        val endExclusive = requireNotNull(
            RawInputOffsetMapper.utf16Index(surface, selection.endExclusive),
        ) {
            return rejected(EngineCommandRejectionReason.INVALID_OFFSET)
        }
        val edited = surface.replaceRange(start, endExclusive, value).toString()
        // Example: inserting "ng" into "zhoguo" at 3..3 gives "zhongguo" with the caret at 3 + 2 =
        // 5. Adding value.length is exact here because only ASCII letters pass the first check.
        return replacePinyinDraft(
            edited,
            RawInputRange.collapsed(RawInputOffset(selection.start.value + value.length)),
        )
    }

    /**
     * The key is sent only while composing, so Space, and Backspace on this path, reach the host
     * untouched when the engine is idle.
     */
    private fun keyWhenComposing(code: Int): ChineseInputResult {
        if (!hasComposition(lastSnapshot)) return notHandled()
        return result(session.processKey(code, 0), false)
    }

    private fun backspace(): ChineseInputResult {
        if (!hasComposition(lastSnapshot)) return notHandled()
        if (compositionInputDomain == ChineseCompositionInputDomain.T9) {
            // T9 compositions are reverted one step through the schema's revert key.
            return revertT9Once()
        }
        if (!lastSnapshot.hasExactRebuildableFullPinyinProjection()) {
            return rejected(EngineCommandRejectionReason.UNSUPPORTED_COMPOSITION_EDIT)
        }
        // Without a logical selection the native Backspace is used; otherwise the selected range (or
        // the scalar before a collapsed selection) is removed from the draft.
        var selection = draftLogicalRawSelection ?: return keyWhenComposing(XK_BACKSPACE)
        // A collapsed selection deletes the scalar before it. At offset 0 there is nothing to
        // delete, and the key goes back to the host. Example: 3..3 in "zhong" widens to 2..3,
        // leaving "zhng" with the caret at 2.
        if (selection.isCollapsed) {
            if (selection.start.value <= 0) return notHandled()
            selection = RawInputRange(
                RawInputOffset(selection.start.value - 1),
                selection.endExclusive,
            )
        }
        val surface = lastSnapshot.rawInput
        val start = checkNotNull(RawInputOffsetMapper.utf16Index(surface, selection.start)) {
            "Invalid raw scalar delete start"
        }
        val endExclusive = checkNotNull(
            RawInputOffsetMapper.utf16Index(surface, selection.endExclusive),
        ) { "Invalid raw scalar delete end" }
        // A wider range, such as 1..4 in "zhong", removes those scalars ("zg") and collapses the
        // caret at its start.
        return replacePinyinDraft(
            surface.removeRange(start, endExclusive).toString(),
            RawInputRange.collapsed(selection.start),
        )
    }

    /**
     * Sends the revert key once. If the native side neither handled it nor committed text, the new
     * snapshot is still kept, but the outcome becomes NATIVE_REJECTED.
     */
    private fun revertT9Once(): ChineseInputResult {
        val update = session.processKey(REVERT_KEY, 0)
        val changedComposition = update.handled || update.commitText.isNotEmpty()
        val mapped = result(update, preserveLogicalSelection = false)
        return if (changedComposition) mapped else mapped.copy(
            commandOutcome = EngineCommandOutcome.Rejected(EngineCommandRejectionReason.NATIVE_REJECTED),
        )
    }

    /**
     * Moves only the engine's logical selection and makes no native call. Outside a rebuildable
     * draft whose native caret is at the raw end, only a collapsed selection at the current raw
     * caret is taken, as a no-op.
     */
    private fun setRawSelection(rawSelection: RawInputRange): ChineseInputResult {
        if (!hasComposition(lastSnapshot)) return notHandled()
        val surface = lastSnapshot.rawInput
        if (!RawInputOffsetMapper.isExactRange(surface, rawSelection)) {
            return rejected(EngineCommandRejectionReason.INVALID_OFFSET)
        }
        // As in inputCompositionText, the lambda returns from the method, so undecodable raw input
        // yields INVALID_OFFSET.
        val nativeCaret = requireNotNull(RawInputOffsetMapper.scalarCount(surface)?.let(::RawInputOffset)) {
            return rejected(EngineCommandRejectionReason.INVALID_OFFSET)
        }
        val exactRawCaret = lastSnapshot.exactRawCaret()
        if (
            !lastSnapshot.hasExactRebuildableFullPinyinProjection() ||
            exactRawCaret != nativeCaret
        ) {
            // Only a caret selection at the native caret is accepted outside a rebuildable draft.
            draftLogicalRawSelection = null
            // Any earlier selection is dropped on this path. A caret already at the native
            // position is left to the host, and any other range is refused.
            return if (rawSelection == RawInputRange.collapsed(exactRawCaret)) {
                notHandled()
            } else {
                rejected(EngineCommandRejectionReason.UNSUPPORTED_COMPOSITION_EDIT)
            }
        }
        val previous = draftLogicalRawSelection ?: RawInputRange.collapsed(exactRawCaret)
        // A collapsed selection at the raw end is stored as no logical selection.
        draftLogicalRawSelection = if (rawSelection == RawInputRange.collapsed(nativeCaret)) {
            null
        } else {
            rawSelection
        }
        // The result is CONSUMED only when the effective selection moved. When no selection was
        // stored, the comparison is against the collapsed raw caret.
        return ChineseInputResult(
            composition = snapshot(),
            keyDisposition = if (rawSelection == previous) {
                ChineseKeyDisposition.NOT_HANDLED
            } else {
                ChineseKeyDisposition.CONSUMED
            },
        )
    }

    private fun returnKey(): ChineseInputResult {
        if (!hasComposition(lastSnapshot)) return notHandled()
        val update = session.processKey(XK_RETURN, 0)
        // The new snapshot is kept even when the Return is unhandled; the host then gets the Return.
        return result(update, false)
    }

    /**
     * IDs are checked against the current generation and their stable text, so an ID from an older
     * snapshot or a shifted list is refused rather than selecting whatever now sits at that index.
     */
    private fun selectCandidate(id: ChineseCandidateID): ChineseInputResult {
        if (id.index < 0) {
            return rejected(EngineCommandRejectionReason.INVALID_CANDIDATE)
        }
        if (id.generation != lastSnapshot.generation) {
            return rejected(EngineCommandRejectionReason.INVALID_CANDIDATE)
        }
        val result = when (id.source) {
            ChineseCandidateSource.RIME_PAGE -> {
                // Page IDs are rebuilt from lastSnapshot and must match on source, index,
                // generation and text before the page index is sent natively.
                val candidate = pageCandidates().firstOrNull {
                    it.id.source == id.source &&
                        it.id.index == id.index &&
                        it.id.generation == id.generation &&
                        it.text == id.stableText
                } ?: return rejected(EngineCommandRejectionReason.INVALID_CANDIDATE)
                session.selectCandidateOnCurrentPage(candidate.id.index)
            }

            ChineseCandidateSource.RIME_LIST -> {
                // The list entry at that index is re-read natively, one item only, to confirm that
                // its text still matches before selecting it.
                val candidate = session.candidateList(id.index, 1).firstOrNull {
                    it.index == id.index && it.text == id.stableText
                } ?: return rejected(EngineCommandRejectionReason.INVALID_CANDIDATE)
                session.selectCandidate(candidate.index)
            }
        }
        return selectionResult(result)
    }

    /**
     * A selection counts as applied when the native side handled it or committed text. Otherwise
     * the new snapshot is returned with a NATIVE_REJECTED outcome.
     */
    private fun selectionResult(update: RimeSessionUpdate): ChineseInputResult {
        val applied = update.handled || update.commitText.isNotEmpty()
        if (applied) {
            // A selected candidate can replace the whole preedit, so the logical selection is dropped.
            draftLogicalRawSelection = null
        }
        return result(update, false).copy(
            commandOutcome = if (applied) {
                EngineCommandOutcome.Applied
            } else {
                EngineCommandOutcome.Rejected(EngineCommandRejectionReason.NATIVE_REJECTED)
            },
        )
    }

    private fun changeCandidatePage(backward: Boolean): ChineseInputResult {
        if (!hasComposition(lastSnapshot)) return notHandled()
        // Paging goes straight to the native session. result() drops the pool only if the
        // generation, raw input or preedit changed.
        return result(session.changeCandidatePage(backward), false)
    }

    private fun loadMoreCandidates(after: ChineseCandidateID): ChineseInputResult {
        if (!hasComposition(lastSnapshot)) return notHandled()
        // The host's ID is checked by the composition snapshot's loadMoreRequest, with its
        // revision first replaced by INITIAL, so the revision the host carries does not affect the
        // check.
        if (snapshot().loadMoreRequest(after.copy(candidateSnapshotRevision = CandidateSnapshotRevision.INITIAL)) == null) {
            return notHandled()
        }
        // Order matters: the pool is re-keyed to the current snapshot before a batch is appended,
        // so candidates from an older snapshot are not kept.
        resetExpandedPoolIfNeeded()
        loadNextExpandedCandidateBatch()
        return poolResult()
    }

    /**
     * The first batch is fetched only when the pool is empty and not exhausted. Repeated calls
     * return the existing pool without a native fetch.
     */
    private fun expandCandidates(): ChineseInputResult {
        if (!hasComposition(lastSnapshot)) return notHandled()
        resetExpandedPoolIfNeeded()
        if (expandedPool.candidates.isEmpty() && expandedPool.hasMore) {
            loadNextExpandedCandidateBatch()
        }
        return poolResult()
    }

    /**
     * Unlike replacePinyinDraft, no echo check is made. Whatever the native side returns becomes
     * the snapshot, and an unhandled set is reported as NATIVE_REJECTED.
     */
    private fun setInput(rawInput: String): ChineseInputResult {
        // No earlier logical selection applies to a raw input set from outside.
        draftLogicalRawSelection = null
        val update = session.setInput(rawInput)
        return result(update, preserveLogicalSelection = false).copy(
            commandOutcome = if (update.handled) {
                EngineCommandOutcome.Applied
            } else {
                EngineCommandOutcome.Rejected(EngineCommandRejectionReason.NATIVE_REJECTED)
            },
        )
    }

    /**
     * Replaces the whole native input and requires the session to echo the same raw text, put its
     * caret at the raw end and still project a rebuildable full-Pinyin draft. A mismatch throws,
     * and handle reports it as an engine error.
     */
    private fun replacePinyinDraft(
        rawInput: String,
        logicalRawSelection: RawInputRange,
    ): ChineseInputResult {
        val update = session.setInput(rawInput)
        if (!update.handled) throw NativeDraftReplacementRejected()
        val expectedLength = checkNotNull(RawInputOffsetMapper.scalarCount(rawInput)) {
            "Invalid UTF-16 in replacement raw input"
        }
        if (update.snapshot.rawInput != rawInput) {
            error("Librime rejected or corrupted a raw draft replacement")
        }
        val nativeCaret = RawInputOffsetMapper.rawOffset(rawInput, update.snapshot.rawCaret)
        // Rebuild eligibility is the exact full-Pinyin scalar domain, not merely any raw-value swap.
        if (
            nativeCaret != RawInputOffset(expectedLength) ||
            !update.snapshot.hasExactRebuildableFullPinyinProjection()
        ) {
            error("Librime rejected or corrupted a raw draft replacement")
        }
        // A selection at the raw end is stored as null, the same convention setRawSelection uses.
        // Example: for "zhong", a target of 5..5 leaves no selection, while 3..3 is kept.
        draftLogicalRawSelection = logicalRawSelection.takeIf {
            it != RawInputRange.collapsed(RawInputOffset(expectedLength))
        }
        // Preserving is needed because the raw input has just changed, and result() would
        // otherwise clear the selection it was given.
        return result(update, preserveLogicalSelection = true)
    }

    /**
     * The shared path for most native updates. It stores the snapshot, resets the domain when the
     * composition ended, drops a pool whose identity changed, then maps the commit and the handled
     * flag into host actions and a key disposition.
     */
    private fun result(
        update: RimeSessionUpdate,
        preserveLogicalSelection: Boolean,
    ): ChineseInputResult {
        val before = lastSnapshot
        lastSnapshot = update.snapshot
        if (!hasComposition(update.snapshot)) {
            compositionInputDomain = ChineseCompositionInputDomain.FULL_PINYIN
        }
        if (!before.hasSameExpandedPoolIdentityAs(update.snapshot)) {
            // The expanded pool belongs to one snapshot identity.
            expandedPool = ExpandedPool()
        }
        // Example: a Space that commits text clears the selection here. A native key that leaves
        // the raw input unchanged and the draft rebuildable keeps it.
        if (
            !preserveLogicalSelection &&
            draftLogicalRawSelection != null &&
            (
                update.commitText.isNotEmpty() ||
                    update.snapshot.rawInput != before.rawInput ||
                    !update.snapshot.hasExactRebuildableFullPinyinProjection()
                )
        ) {
            // A commit or raw change invalidates the logical selection.
            draftLogicalRawSelection = null
        }
        return ChineseInputResult(
            composition = snapshot(),
            hostActions = if (update.commitText.isNotEmpty()) {
                listOf(HostTextEdit.InsertText(update.commitText))
            } else {
                emptyList()
            },
            keyDisposition = if (update.handled) {
                ChineseKeyDisposition.CONSUMED
            } else {
                ChineseKeyDisposition.NOT_HANDLED
            },
        )
    }

    private fun poolResult(): ChineseInputResult {
        return ChineseInputResult(composition = snapshot())
    }

    private fun notHandled(): ChineseInputResult {
        return ChineseInputResult(snapshot(), keyDisposition = ChineseKeyDisposition.NOT_HANDLED)
    }

    private fun rejected(reason: EngineCommandRejectionReason): ChineseInputResult {
        return ChineseInputResult(
            composition = snapshot(),
            keyDisposition = ChineseKeyDisposition.NOT_HANDLED,
            commandOutcome = EngineCommandOutcome.Rejected(reason),
        )
    }

    /**
     * Maps a native snapshot for the host. A rebuildable draft shows the raw input itself, with an
     * identity position map and the logical selection. Otherwise the native preedit is shown, the
     * selection is pinned to the raw end and the marked caret comes from the native preedit caret.
     */
    private fun snapshot(session: RimeSessionSnapshot = lastSnapshot): ChineseCompositionSnapshot {
        val exactPreeditCaret = session.exactPreeditCaret()
        // Validates the raw caret.
        session.exactRawCaret()
        val rawLength = checkNotNull(RawInputOffsetMapper.scalarCount(session.rawInput)) {
            "Invalid librime raw input UTF-16."
        }
        // decoderQueryCaret is the raw end in both phases, for example 5 for "zhong".
        val nativeRawCaret = RawInputOffset(rawLength)
        val phase: ChineseCompositionPhase
        val displayPreedit: String
        val displayRange: CompositionUtf16Range
        val logicalSelection: RawInputRange
        val positionMap: CompositionPositionMap
        if (session.hasExactRebuildableFullPinyinProjection()) {
            phase = ChineseCompositionPhase.REBUILDABLE_DRAFT
            displayPreedit = session.rawInput
            positionMap = CompositionPositionMap.identity(session.rawInput)
            logicalSelection = draftLogicalRawSelection ?: RawInputRange.collapsed(nativeRawCaret)
            displayRange = positionMap.compositionRange(logicalSelection)
                ?: error("Identity PositionMap lost a raw selection boundary")
        } else {
            // A stored selection with a native-owned projection breaks the engine's invariant, so
            // it throws rather than showing a selection that the native side does not have.
            if (draftLogicalRawSelection != null) {
                error("Logical raw selection escaped a rebuildable draft")
            }
            phase = ChineseCompositionPhase.NATIVE_OWNED_PARTIAL
            displayPreedit = session.preedit
            positionMap = CompositionPositionMap.conservativeEndpoints(
                rawInput = session.rawInput,
                displayPreedit = session.preedit,
            )
            logicalSelection = RawInputRange.collapsed(nativeRawCaret)
            displayRange = CompositionUtf16Range.collapsed(exactPreeditCaret)
        }
        // The pool is shown only when it belongs to this exact snapshot and holds candidates;
        // otherwise the EMPTY pool is returned.
        val expandedCandidates = if (session.matches(expandedPool) && expandedPool.candidates.isNotEmpty()) {
            ChineseExpandedCandidatePool(
                candidates = expandedPool.candidates,
                batchSize = expandedCandidateBatchSize,
                hasMore = expandedPool.hasMore,
                maximumCandidateCount = maximumExpandedCandidateCount,
            )
        } else {
            ChineseExpandedCandidatePool.EMPTY
        }
        return ChineseCompositionSnapshot(
            phase = phase,
            inputDomain = compositionInputDomain,
            rawInput = session.rawInput,
            logicalRawSelection = logicalSelection,
            displayPreedit = displayPreedit,
            desiredMarkedSelection = displayRange,
            decoderQueryCaret = nativeRawCaret,
            activeSegment = null,
            positionMap = positionMap,
            candidates = pageCandidates(session),
            generation = session.generation,
            expandedCandidatePool = expandedCandidates,
            candidatePage = ChineseCandidatePage(
                pageSize = session.page.pageSize,
                pageNo = session.page.pageNo,
                isLastPage = session.page.isLastPage,
                highlightedCandidateIndex = session.page.highlightedCandidateIndex,
                selectKeys = session.page.selectKeys,
            ),
        )
    }

    /**
     * Throws instead of guessing when the native preedit caret cannot be mapped onto the preedit
     * text.
     */
    private fun RimeSessionSnapshot.exactPreeditCaret(): CompositionUtf16Offset {
        return checkNotNull(PreeditOffsetMapper.compositionOffset(preedit, preeditCaret)) {
            "Invalid librime preedit byte offset: ${preeditCaret.value}"
        }
    }

    private fun RimeSessionSnapshot.exactRawCaret(): RawInputOffset {
        return checkNotNull(RawInputOffsetMapper.rawOffset(rawInput, rawCaret)) {
            "Invalid librime raw byte offset: ${rawCaret.value}"
        }
    }

    /**
     * Each ID embeds the snapshot's generation and the candidate text, which selectCandidate later
     * compares.
     */
    private fun pageCandidates(session: RimeSessionSnapshot = lastSnapshot): List<ChineseCandidate> {
        return session.candidates.map { candidate ->
            ChineseCandidate(
                id = ChineseCandidateID.rimePage(
                    index = candidate.index,
                    text = candidate.text,
                    generation = session.generation,
                ),
                text = candidate.text,
                annotation = candidate.comment,
                rank = candidate.index,
            )
        }
    }

    /**
     * Starts an empty pool keyed to lastSnapshot only when the current pool belongs to another
     * snapshot. A matching pool keeps its candidates and its next index.
     */
    private fun resetExpandedPoolIfNeeded() {
        if (!lastSnapshot.matches(expandedPool)) {
            expandedPool = ExpandedPool(
                rawInput = lastSnapshot.rawInput,
                preedit = lastSnapshot.preedit,
                generation = lastSnapshot.generation,
                nextStartIndex = 0,
                hasMore = true,
            )
        }
    }

    /**
     * Example: with a batch size of 30 and a cap of 120, four full batches fill the pool and the
     * fourth sets hasMore to false. A reply of 12 to a request of 30 also ends the pool.
     */
    private fun loadNextExpandedCandidateBatch() {
        val remainingCapacity = maximumExpandedCandidateCount - expandedPool.candidates.size
        if (!expandedPool.hasMore || remainingCapacity <= 0) {
            // Marks the pool exhausted without a native call.
            expandedPool = expandedPool.copy(hasMore = false)
            return
        }

        val requestedCount = minOf(expandedCandidateBatchSize, remainingCapacity)
        val startIndex = expandedPool.nextStartIndex
        val batch = session.candidateList(startIndex, requestedCount).map { candidate ->
            ChineseCandidate(
                id = ChineseCandidateID.rimeList(
                    index = candidate.index,
                    text = candidate.text,
                    generation = lastSnapshot.generation,
                ),
                text = candidate.text,
                annotation = candidate.comment,
                rank = candidate.index,
            )
        }
        // take keeps the cap even if the native list returns more items than requested.
        val candidates = (expandedPool.candidates + batch).take(maximumExpandedCandidateCount)
        expandedPool = expandedPool.copy(
            candidates = candidates,
            nextStartIndex = startIndex + batch.size,
            hasMore = batch.size >= requestedCount && candidates.size < maximumExpandedCandidateCount,
        )
    }

    /**
     * Uses the same three fields as hasSameExpandedPoolIdentityAs, so a pool stays valid exactly
     * until one of them changes.
     */
    private fun RimeSessionSnapshot.matches(pool: ExpandedPool): Boolean {
        return pool.generation == generation &&
            pool.rawInput == rawInput &&
            pool.preedit == preedit
    }

    private fun RimeSessionSnapshot.hasSameExpandedPoolIdentityAs(
        other: RimeSessionSnapshot,
    ): Boolean {
        return generation == other.generation &&
            rawInput == other.rawInput &&
            preedit == other.preedit
    }

    /**
     * A snapshot counts as composing if the native side says so or a preedit is still shown.
     */
    private fun hasComposition(snapshot: RimeSessionSnapshot): Boolean {
        return snapshot.isComposing || snapshot.preedit.isNotEmpty()
    }

    /**
     * Every field must be empty or zero, so a commit that leaves any native residue is not
     * accepted as a clean Backspace finish.
     */
    private fun RimeSessionSnapshot.isExactIdleTerminal(): Boolean {
        return !isComposing &&
            rawInput.isEmpty() &&
            preedit.isEmpty() &&
            candidates.isEmpty() &&
            commitTextPreview.isEmpty() &&
            rawCaret.value == 0 &&
            preeditCaret.value == 0
    }

    /**
     * Example: "zhong" yields "zhon". An empty or undecodable string yields null, and null never
     * equals a snapshot's raw input.
     */
    private fun String.removingOneExactSuffixScalarOrNull(): String? {
        val scalarCount = RawInputOffsetMapper.scalarCount(this) ?: return null
        if (scalarCount == 0) return null
        val start = RawInputOffsetMapper.utf16Index(this, RawInputOffset(scalarCount - 1))
            ?: return null
        return substring(0, start)
    }

    private fun RimeSessionSnapshot.hasExactRebuildableDraftProjection(): Boolean {
        // Only lowercase ASCII letters and apostrophes form a rebuildable raw draft.
        return rawInput.all { it in 'a'..'z' || it == '\'' } && hasExactCompactRawEndProjection()
    }

    /**
     * The preedit with its spaces removed must equal the raw input, and the raw caret must be at
     * the end. Example: preedit "zhong guo" over raw "zhongguo" qualifies.
     */
    private fun RimeSessionSnapshot.hasExactCompactRawEndProjection(): Boolean {
        if (RawInputOffsetMapper.scalarCount(rawInput) == null) return false
        if (PreeditOffsetMapper.compositionOffset(preedit, preeditCaret) == null) return false
        val compact = buildString(preedit.length) {
            for (character in preedit) if (character != ' ') append(character)
        }
        return compact == rawInput && RawInputOffsetMapper.rawOffset(rawInput, rawCaret) ==
            RawInputOffset(checkNotNull(RawInputOffsetMapper.scalarCount(rawInput)))
    }

    private fun RimeSessionSnapshot.hasExactRebuildableFullPinyinProjection(): Boolean =
        // The input domain, not the look of the raw text, decides whether a draft is full Pinyin.
        compositionInputDomain == ChineseCompositionInputDomain.FULL_PINYIN &&
            hasExactRebuildableDraftProjection()

    /**
     * Stricter than isExactIdleTerminal, because it also requires generation 0 and checks both
     * carets through the offset mappers.
     */
    private fun isExactFreshIdle(snapshot: RimeSessionSnapshot): Boolean =
        snapshot.generation == 0 &&
            !snapshot.isComposing &&
            snapshot.rawInput.isEmpty() &&
            snapshot.preedit.isEmpty() &&
            snapshot.commitTextPreview.isEmpty() &&
            snapshot.candidates.isEmpty() &&
            RawInputOffsetMapper.rawOffset(snapshot.rawInput, snapshot.rawCaret) == RawInputOffset(0) &&
            PreeditOffsetMapper.compositionOffset(snapshot.preedit, snapshot.preeditCaret) ==
            CompositionUtf16Offset(0)

    /**
     * Its identity fields are compared with a snapshot in matches, and its cursor fields drive
     * paging through the native candidate list.
     */
    private data class ExpandedPool(
        val rawInput: String = "",
        val preedit: String = "",
        val generation: Int = -1,
        val candidates: List<ChineseCandidate> = emptyList(),
        val nextStartIndex: Int = 0,
        val hasMore: Boolean = true,
    )

    /**
     * Marks an unhandled setInput, so rehydrateFreshDraft can report NATIVE_REJECTED apart from
     * other failures.
     */
    private class NativeDraftReplacementRejected : RuntimeException()

    /**
     * Key codes passed to processKey. REVERT_KEY serves both the T9 Backspace and the
     * native-partial Backspace.
     */
    private companion object {
        private const val XK_RETURN = 0xff0d
        private const val XK_SPACE = 0x20
        private const val XK_BACKSPACE = 0xff08
        // Key sent to revert one step of a native-owned composition.
        private const val REVERT_KEY = 0xffca
    }
}
