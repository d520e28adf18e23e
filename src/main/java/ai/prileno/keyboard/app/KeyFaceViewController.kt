/*
 * Builds the keyboard's key views for the letter, symbol and nine-key Pinyin layouts, wires their
 * touch and click handling to a gesture scope, and keeps the built views in step with later state
 * and width changes. KeyFaceViewController reads all mode, page, shift and width state through the
 * providers it is given and reports actions back through callbacks, so it holds no typing state of
 * its own. keyboardRows starts each render: it retires the previous tree, records the current
 * gesture scope, and builds rows whose buttons capture that scope. The letter and symbol decks are
 * then published with their cell bindings, and pixel geometry is applied to them directly. Later,
 * refreshAlphabetPresentationInPlace relabels an attached letter deck and
 * reconcileAttachedDeckGeometryBeforeMeasure re-applies geometry when the width changes, both only
 * while the deck's scope is still current.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.surface.TypingMode
import ai.prileno.keyboard.app.typing.InputCommand
import ai.prileno.keyboard.rime.RailItem
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Each constructor lambda is called whenever its value or action is needed, so the controller
 * always sees the owner's state at that moment. Every key action goes through a
 * KeyboardInputView.GestureScope, and the controller never commits text itself.
 */
internal class KeyFaceViewController(
    private val context: Context,
    internal val mainHandler: Handler,
    private val typingModeProvider: () -> TypingMode,
    private val symbolPageProvider: () -> KeyboardPage,
    private val symbolLanguageProvider: () -> KeyboardSymbolLanguage,
    private val pinyinKeyboardLayoutProvider: () -> PinyinKeyboardLayout,
    private val onSymbolPageChange: (KeyboardPage) -> Unit,
    private val requestSymbolMode: (KeyboardPage) -> Unit,
    private val returnKeyTitleProvider: () -> String,
    private val shiftPresentationProvider: () -> KeyboardShiftPresentation,
    private val currentKeyboardInputMode: () -> KeyboardInputMode,
    private val keyAreaWidthPx: () -> Int,
    private val handleShift: () -> Unit,
    private val onLetterAccepted: () -> Unit,
    private val toggleLanguageMode: () -> Unit,
    private val setMode: (KeyboardInputMode) -> Unit,
    private val renderKeyboardRows: () -> Unit,
    private val onReturnKeyButton: (Button) -> Unit,
    private val onSyllableRail: (SyllableRailViews) -> Unit,
    private val commandForRailItem: (RailItem) -> InputCommand,
    private val setKeyboardIconSeam: (
        TextView,
        iconRes: Int,
        widthDp: Int,
        heightDp: Int,
        tintColor: Int?,
    ) -> Unit,
    private val keyPreviewLayerProvider: () -> KeyboardKeyPreviewLayer?,
) {
    /**
     * Fetched again on every read rather than cached, so key colours follow the palette that AkUi
     * returns for the context at build time.
     */
    private val uiColors: AkUi.Palette
        get() = AkUi.palette(context)

    private val resources: Resources
        get() = context.resources

    /**
     * The getters below forward to their providers on every access, so two reads within one build
     * can disagree if the owner changes state in between.
     */
    private val typingMode: TypingMode
        get() = typingModeProvider()

    private val symbolPage: KeyboardPage
        get() = symbolPageProvider()

    /**
     * Only reports the new page upward; symbolPage reads the page back through symbolPageProvider,
     * so the stored page is whatever the owner keeps.
     */
    private fun setSymbolPage(value: KeyboardPage) {
        onSymbolPageChange(value)
    }

    private val pinyinKeyboardLayout: PinyinKeyboardLayout
        get() = pinyinKeyboardLayoutProvider()

    private val currentReturnKeyTitle: String
        get() = returnKeyTitleProvider()

    private val shiftPresentation: KeyboardShiftPresentation
        get() = shiftPresentationProvider()

    /**
     * Views from the most recent letter-deck render that refreshAlphabetPresentationInPlace edits
     * in place; all of them are cleared together by clearRenderedAlphabetPresentation.
     */
    private var renderedShiftButton: Button? = null
    private var renderedLanguageButton: Button? = null
    private var renderedCommaPeriodKey: RenderedCommaPeriodKey? = null
    /**
     * Bindings for the published letter or symbol deck. It stays null for T9 layouts and whenever
     * publishRenderedDeck rejects the rows, which turns geometry reconciliation and in-place
     * refresh into no-ops.
     */
    private var renderedDeck: RenderedDeckBindings? = null
    /**
     * Scope captured by every key built during the current render; bindTap, the backspace repeat
     * and the comma-period shortcut read it once, when they are installed.
     */
    private var renderingGestureScope: KeyboardInputView.GestureScope? = null
    /**
     * Supplies the first-repeat delay and repeat interval used by installBackspaceRepeat.
     */
    internal val backspaceRepeatPlan = BackspaceRepeatPlan()
    /**
     * Filled by letterKey as letters are built; a full letter deck adds 26 entries, which
     * refreshAlphabetPresentationInPlace checks for.
     */
    private val renderedLetterKeys = mutableListOf<RenderedLetterKey>()

    /**
     * Renders a fresh set of key rows for the current typing mode. The scope must be assigned
     * before building, because every key captures renderingGestureScope when it is created; a
     * scope that is no longer current is stored as null, so keys built then have no scope and
     * ignore touches and clicks.
     */
    internal fun keyboardRows(scope: KeyboardInputView.GestureScope?): KeyboardRowsRender {
        retireRenderedKeyTree()
        renderingGestureScope = scope?.takeIf { it.isCurrent() }
        clearRenderedAlphabetPresentation()
        renderedDeck = null
        // If building throws, the partly built tree is retired again so no half-published deck or
        // stale scope survives before the error propagates.
        val rows = try {
            buildKeyboardRows()
        } catch (error: Throwable) {
            retireRenderedKeyTree()
            throw error
        }
        return KeyboardRowsRender(rows)
    }

    /**
     * Chooses the layout: the symbol deck for Symbols mode, the nine-key layout for Pinyin with
     * the T9 layout, and otherwise the QWERTY letter deck. The letter deck is four rows: two
     * letter rows, a shift, letters and backspace row, and a bottom row of six utility keys.
     */
    private fun buildKeyboardRows(): List<LinearLayout> {
        if (typingMode == TypingMode.Symbols) return symbolRows()
        if (typingMode == TypingMode.Pinyin &&
            pinyinKeyboardLayout == PinyinKeyboardLayout.T9
        ) return t9Rows()
        val englishTop = "qwertyuiop"
        val rows = listOf(
            englishTop,
            "asdfghjkl",
            "zxcvbnm",
        )
        // The first two letter rows become rows 0 and 1 of the deck, with 10 and 9 cells; letters
        // are added directly to the row view, unlike the third row.
        val alphaRows = rows.take(2).map { row ->
            val rowView = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // Splitting lets two fingers press different keys in the same row at once; every
                // deck row and segment enables it.
                isMotionEventSplittingEnabled = true
            }
            val cells = row.map { letter -> addLetterKey(rowView, letter, row) }
            rowView to cells
        }

        // Third row: shift, a nested segment holding the letters, backspace.
        val thirdRowCells = mutableListOf<RenderedHitCell>()
        val thirdRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isMotionEventSplittingEnabled = true
        }
        // The shift button's icon, colours and description come from applyShiftButtonPresentation,
        // and it is remembered so an in-place refresh can restyle it without rebuilding.
        val shiftButton = keyButton("", utility = true) { handleShift() }.also { keyButton ->
            applyShiftButtonPresentation(keyButton)
            renderedShiftButton = keyButton
        }
        thirdRowCells += addFixedKey(thirdRow, "shift", shiftButton)
        // The seven third-row letters live in their own nested segment so that applyDeckGeometry
        // can size the segment as one block; requireDeckHierarchyIdentity expects exactly shift,
        // this segment and backspace as the row's three children.
        val thirdRowCharacterSegment = LinearLayout(thirdRow.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isMotionEventSplittingEnabled = true
        }
        rows.last().forEach { letter -> thirdRowCells += addLetterKey(thirdRowCharacterSegment, letter, rows.last()) }
        // Width 0 is a placeholder; applyDeckGeometry replaces it with the span from the first to
        // the last letter.
        thirdRow.addView(thirdRowCharacterSegment, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT))
        val backspaceButton = keyButton(
            label = "",
            utility = true,
            iconRes = R.drawable.ic_keyboard_delete,
        ) { it.submit(InputCommand.Backspace) }.apply {
            contentDescription = "删除"
            // Replaces the tap binding that keyButton installed with press-and-hold repeat
            // deletion.
            installBackspaceRepeat(this)
        }
        thirdRowCells += addFixedKey(thirdRow, "backspace", backspaceButton)

        val bottomRowCells = mutableListOf<RenderedHitCell>()
        val bottomRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isMotionEventSplittingEnabled = true
            clipChildren = false
        }
        bottomRowCells += addFixedKey(
            bottomRow,
            "123",
            keyButton("123", utility = true) {
                // Both the letter deck and the T9 number key ask the owner for the same page,
                // taken from KeyboardSymbolPagePlan.pageAfterAlphabetShortcut.
                requestSymbolMode(KeyboardSymbolPagePlan.pageAfterAlphabetShortcut())
            },
        )
        val emojiKnob = keyButton(
            label = "",
            utility = true,
            iconRes = R.drawable.ic_keyboard_emoji,
        ) { setMode(KeyboardInputMode.Emoji) }.apply {
            contentDescription = "表情"
        }
        bottomRowCells += addFixedKey(bottomRow, "emoji", emojiKnob)
        // Built with accessibility bounds expanded to the whole cell; the T9 copy of this key is
        // built without them.
        val commaPeriodKey = commaPeriodHitCell(supportsAccessibility = true)
        bottomRowCells += addFixedKeyView(bottomRow, commaPeriodKey)
        bottomRowCells += addFixedKey(
            bottomRow,
            "space",
            keyButton("空格", utility = false) { it.submit(InputCommand.Space) },
        )
        bottomRowCells += addFixedKey(bottomRow, "language", languageButton())
        bottomRowCells += addFixedKey(bottomRow, "return", returnKeyButton())

        // Row and cell lists are kept in the same order, rows 0 to 3, because publishRenderedDeck
        // and applyDeckGeometry pair them by index.
        val rowViews = alphaRows.map { (rowView, _) -> rowView } + thirdRow + bottomRow
        val cellsByRow = alphaRows.map { (_, cells) -> cells } + listOf(
            thirdRowCells,
            bottomRowCells,
        )
        // The letter deck has no symbol language, so null is passed; reconcile then supplies
        // Chinese when building the alphabet geometry.
        publishRenderedDeck(KeyboardPage.Alphabet, null, rowViews, cellsByRow, thirdRowCharacterSegment)
        return rowViews
    }

    /**
     * Case follows the shift presentation and selects the command. For example, with uppercase on,
     * 'q' becomes 'Q', which lies in A..Z and is sent as CommitLiteral("Q"); with it off, 'q' is
     * sent as TypeText("q").
     */
    private fun submitLetter(scope: KeyboardInputView.GestureScope, letter: Char) {
        val value = if (shiftPresentation.usesUppercase) letter.uppercaseChar() else letter.lowercaseChar()
        val command = if (value in 'A'..'Z') {
            InputCommand.CommitLiteral(value.toString())
        } else {
            InputCommand.TypeText(value.toString())
        }
        // onLetterAccepted runs only when submit returns true, so a rejected letter leaves
        // one-shot shift state untouched.
        if (scope.submit(command)) onLetterAccepted()
    }

    /**
     * Digit and separator keys type into the Pinyin composition, and the number key leaves the
     * layout for the symbol page.
     */
    private fun handleRenderedT9Key(scope: KeyboardInputView.GestureScope, key: KeyboardT9PagePlan.Key) {
        when (key) {
            is KeyboardT9PagePlan.Key.Digit -> submitT9Code(scope, key.digit)
            // The separator key types an apostrophe as a syllable break.
            KeyboardT9PagePlan.Key.Separator -> submitT9Code(scope, '\'')
            KeyboardT9PagePlan.Key.NumberPage -> requestSymbolMode(KeyboardSymbolPagePlan.pageAfterAlphabetShortcut())
        }
    }

    /**
     * Switches the input mode to Pinyin first if it is anything else, so the typed code always
     * reaches Pinyin input.
     */
    private fun submitT9Code(scope: KeyboardInputView.GestureScope, value: Char) {
        if (currentKeyboardInputMode() != KeyboardInputMode.Pinyin) {
            setMode(KeyboardInputMode.Pinyin)
        }
        scope.submit(InputCommand.TypeText(value.toString()))
    }

    /**
     * Retires the stored scope before dropping it and clears every reference to the rendered
     * views, so the old deck can no longer be refreshed, resized or acted on through this
     * controller.
     */
    internal fun retireRenderedKeyTree() {
        renderingGestureScope?.retire()
        renderingGestureScope = null
        clearRenderedAlphabetPresentation()
        renderedDeck = null
    }

    /**
     * Cancels in-flight gestures on the stored scope without retiring it; the rendered deck stays
     * valid.
     */
    internal fun cancelRenderedKeyGestures() {
        renderingGestureScope?.cancelGestures()
    }

    /**
     * Drops the references only; the views themselves are left in whatever hierarchy holds them.
     */
    private fun clearRenderedAlphabetPresentation() {
        renderedLetterKeys.clear()
        renderedShiftButton = null
        renderedLanguageButton = null
        renderedCommaPeriodKey = null
    }

    /**
     * Titles longer than two characters drop from 18sp to 15sp; the same length rule sizes the
     * return key in keyButton.
     */
    internal fun applyReturnKeyTitle(button: Button, title: String) {
        button.text = title
        button.contentDescription = title
        button.textSize = if (title.length > 2) 15f else 18f
    }

    /**
     * Relabels the letter deck without rebuilding it and returns true, or returns false without
     * changing anything. It proceeds only when the published deck is the alphabet page, its scope
     * is still current and still the rendering scope, all 26 letter keys and the shift, language
     * and comma keys are known, and attachedRows holds exactly the deck's row views in the same
     * order.
     */
    internal fun refreshAlphabetPresentationInPlace(attachedRows: ViewGroup): Boolean {
        val deck = renderedDeck?.takeIf {
            it.page == KeyboardPage.Alphabet
        } ?: return false
        val scope = deck.scope ?: return false
        val shiftButton = renderedShiftButton ?: return false
        val languageButton = renderedLanguageButton ?: return false
        val commaPeriodKey = renderedCommaPeriodKey ?: return false
        // Identity comparison: a newer render with a different scope object means these views are
        // stale even if they are still attached.
        if (!scope.isCurrent() || renderingGestureScope !== scope) return false
        // 26 is the letter count built by the QWERTY deck, 10 + 9 + 7 letters.
        if (renderedLetterKeys.size != 26 || deck.rows.size != attachedRows.childCount) return false
        if (deck.rows.indices.any { attachedRows.getChildAt(it) !== deck.rows[it] }) return false

        // Letter labels are recomputed from the current input mode and shift state; content
        // descriptions follow the label so accessibility announces the new case.
        applyShiftButtonPresentation(shiftButton)
        renderedLetterKeys.forEach { key ->
            val label = KeyboardLetterLabel.display(
                letter = key.letter,
                mode = currentKeyboardInputMode(),
                usesUppercase = shiftPresentation.usesUppercase,
            )
            key.button.text = label
            key.button.contentDescription = label
        }
        applyCommaPeriodPresentation(commaPeriodKey)
        applyLanguageButtonPresentation(languageButton)
        return true
    }

    /**
     * Records the rendered rows and cells as the active deck and applies geometry for the current
     * key-area width right away. The cells are added with zero width and no weight, so they stay
     * at width zero until geometry is applied.
     */
    private fun publishRenderedDeck(
        page: KeyboardPage,
        symbolLanguage: KeyboardSymbolLanguage?,
        rows: List<LinearLayout>,
        cellsByRow: List<List<RenderedHitCell>>,
        thirdRowCharacterSegment: LinearLayout,
    ) {
        val scope = renderingGestureScope
        // A scope that went stale while the rows were being built stops publication, leaving
        // renderedDeck null.
        if (scope != null && !scope.isCurrent()) return
        // Rows with unexpected counts are not published; this keeps applyDeckGeometry from pairing
        // cells with the wrong geometry entries.
        if (rows.size != 4 || cellsByRow.size != 4) return
        if (cellsByRow.map { it.size } != expectedDeckRowCellCounts(page)) return
        renderedDeck = RenderedDeckBindings(
            page = page,
            symbolLanguage = symbolLanguage,
            scope = scope,
            rows = rows,
            cellsByRow = cellsByRow,
            thirdRowCharacterSegment = thirdRowCharacterSegment,
            appliedWidthPx = 0,
        )
        // appliedWidthPx starts at 0, so this first call builds and applies geometry whenever the
        // key area reports a positive width.
        reconcileAttachedDeckGeometryBeforeMeasure(deckWidthPx = keyAreaWidthPx())
    }

    /**
     * Cell counts per row. Letter deck: 10, 9, then shift plus 7 letters plus backspace = 9, then
     * 123, emoji, comma, space, language and return = 6. Symbol decks: 10, 10, modifier plus 7
     * symbols plus backspace = 9, then letters, two characters, space and return = 5.
     */
    private fun expectedDeckRowCellCounts(page: KeyboardPage): List<Int> =
        if (page == KeyboardPage.Alphabet) {
            listOf(10, 9, 9, 6)
        } else {
            listOf(10, 10, 9, 5)
        }

    /**
     * Re-applies pixel geometry when the deck width changes, before the next measure pass. A width
     * equal to the last applied one returns at once; 0 matches the initial appliedWidthPx, so a
     * zero width never reaches geometry creation. A deck whose scope is stale, or no longer the
     * rendering scope, is left as it is.
     */
    internal fun reconcileAttachedDeckGeometryBeforeMeasure(deckWidthPx: Int) {
        val deck = renderedDeck ?: return
        if (deck.appliedWidthPx == deckWidthPx) return
        val deckScope = deck.scope
        if (deckScope != null && (
                renderingGestureScope !== deckScope || !deckScope.isCurrent()
            )
        ) return

        // Density is clamped to at least 1 before building metrics, the same clamp used elsewhere
        // in this controller. Symbol decks must carry their language, which requireNotNull
        // enforces; the alphabet deck always uses Chinese.
        val geometry = KeyboardDeckGeometryPlan.create(
            page = deck.page,
            deckWidthPx = deckWidthPx,
            metrics = KeyboardDeckMetricsPx.fromDensity(resources.displayMetrics.density.coerceAtLeast(1f)),
            symbolLanguage = if (deck.page == KeyboardPage.Alphabet) {
                KeyboardSymbolLanguage.Chinese
            } else {
                requireNotNull(deck.symbolLanguage)
            },
        )
        // Gestures in flight are cancelled before keys move, so a press cannot continue on a key
        // whose bounds just changed.
        deckScope?.cancelGestures()
        applyDeckGeometry(deck, geometry)
        deck.appliedWidthPx = deckWidthPx
    }

    /**
     * Writes exact pixel sizes into the deck's existing layout params. The require checks enforce
     * that the geometry and bindings describe the same page, the same four distinct rows, the same
     * cell ids in the same order, the deck still being the published one with a matching current
     * scope, and a view tree still shaped as it was built. Any mismatch throws
     * IllegalArgumentException before a view is touched.
     */
    private fun applyDeckGeometry(
        deck: RenderedDeckBindings,
        geometry: KeyboardDeckGeometryPx,
    ) {
        require(geometry.deckWidthPx > 0)
        require(deck.page == geometry.page)
        require(deck.rows.size == 4 && geometry.rows.size == 4)
        require(deck.cellsByRow.size == deck.rows.size)
        // Rejects a row view listed twice, which would otherwise receive two different row
        // geometries.
        require(deck.rows.toSet().size == deck.rows.size)
        require(deck.cellsByRow.zip(geometry.rows).all { (cells, row) ->
            cells.size == row.cells.size &&
                cells.map { it.id } == row.cells.map { it.id }
        })
        require(renderedDeck === deck)
        if (deck.scope == null) {
            require(renderingGestureScope == null)
        } else {
            require(renderingGestureScope === deck.scope && deck.scope.isCurrent())
        }
        requireDeckHierarchyIdentity(deck)

        // Each row gets a fixed pixel height equal to its band's hit height, no weight, and zero
        // margins and padding, so row positions come only from the geometry.
        deck.rows.zip(geometry.rows).forEach { (rowView, rowGeometry) ->
            (rowView.layoutParams as? LinearLayout.LayoutParams ?: LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                rowGeometry.band.hitY.widthPx,
            )).apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = rowGeometry.band.hitY.widthPx
                weight = 0f
                leftMargin = 0
                topMargin = 0
                rightMargin = 0
                bottomMargin = 0
            }.also(rowView::setLayoutParams)
            rowView.setPadding(0, 0, 0, 0)
        }
        // Rows 0, 1 and 3 hold their cells directly, so cell spans apply as given; row 2 is
        // handled below because its letters sit one level deeper.
        listOf(0, 1, 3).forEach { rowIndex ->
            val rowGeometry = geometry.rows[rowIndex]
            deck.cellsByRow[rowIndex].zip(rowGeometry.cells).forEach { (cell, cellGeometry) ->
                applyCell(cell, cellGeometry, rowGeometry.band)
            }
        }
        // In row 2, cells[0] is shift, the last cell is backspace, and cells[1] to cells[last - 1]
        // are the letters that belong in the character segment.
        val thirdGeometry = geometry.rows[2]
        val alphaStart = thirdGeometry.cells[1]
        val alphaEnd = thirdGeometry.cells[thirdGeometry.cells.lastIndex - 1]
        // Shift and backspace are direct children of the row and take their geometry unchanged.
        applyCell(deck.cellsByRow[2].first(), thirdGeometry.cells.first(), thirdGeometry.band)
        applyCell(deck.cellsByRow[2].last(), thirdGeometry.cells.last(), thirdGeometry.band)
        (deck.thirdRowCharacterSegment.layoutParams as LinearLayout.LayoutParams).apply {
            // The segment spans from the first letter's hit start to the last letter's hit end.
            // For example, first letter hit 150..250 and last 750..850 gives a segment width of
            // 700.
            width = alphaEnd.hitX.endExclusivePx - alphaStart.hitX.startPx
            height = thirdGeometry.band.hitY.widthPx
            weight = 0f
            leftMargin = 0
            topMargin = 0
            rightMargin = 0
            bottomMargin = 0
        }.also(deck.thirdRowCharacterSegment::setLayoutParams)
        deck.thirdRowCharacterSegment.setPadding(0, 0, 0, 0)
        // Letter cells sit inside the character segment, so their spans are shifted to start at the segment.
        deck.cellsByRow[2].subList(1, deck.cellsByRow[2].size - 1)
            .zip(thirdGeometry.cells.subList(1, thirdGeometry.cells.size - 1))
            .forEach { (cell, cellGeometry) ->
                applyCell(
                    binding = cell,
                    geometry = cellGeometry.copy(
                        hitX = KeyboardPixelSpan(
                            startPx = cellGeometry.hitX.startPx - alphaStart.hitX.startPx,
                            endExclusivePx = cellGeometry.hitX.endExclusivePx - alphaStart.hitX.startPx,
                        ),
                        capX = KeyboardPixelSpan(
                            startPx = cellGeometry.capX.startPx - alphaStart.hitX.startPx,
                            endExclusivePx = cellGeometry.capX.endExclusivePx - alphaStart.hitX.startPx,
                        ),
                    ),
                    band = thirdGeometry.band,
                )
            }
    }

    /**
     * Checks that each row still holds exactly the host views recorded at build time, in order,
     * and that each host's first child is its endpoint, so geometry lands on the intended views.
     * Row 2 must be shift host, character segment, backspace host, and the segment must hold only
     * the letter hosts.
     */
    private fun requireDeckHierarchyIdentity(deck: RenderedDeckBindings) {
        deck.cellsByRow.forEachIndexed { rowIndex, cells ->
            val rowView = deck.rows[rowIndex]
            // Row 2 has 3 children but cells.size - 2 letters inside the segment; the other rows
            // hold one child per cell.
            if (rowIndex == 2) {
                require(rowView.childCount == 3)
                require(rowView.getChildAt(0) === cells.first().host)
                require(rowView.getChildAt(1) === deck.thirdRowCharacterSegment)
                require(rowView.getChildAt(2) === cells.last().host)
                require(deck.thirdRowCharacterSegment.childCount == cells.size - 2)
                cells.subList(1, cells.size - 1).forEachIndexed { childIndex, cell ->
                    require(deck.thirdRowCharacterSegment.getChildAt(childIndex) === cell.host)
                }
            } else {
                require(rowView.childCount == cells.size)
                cells.forEachIndexed { childIndex, cell ->
                    require(rowView.getChildAt(childIndex) === cell.host)
                }
            }
            // applyCell casts host layout params to LinearLayout.LayoutParams, so that type is
            // verified here first.
            cells.forEach { cell ->
                require(cell.host.childCount > 0)
                require(cell.host.getChildAt(0) === cell.endpoint)
                require(cell.host.layoutParams is LinearLayout.LayoutParams)
            }
        }
    }

    /**
     * Sizes one key cell: the host takes the full hit width and the band's hit height, and padding
     * insets the visible cap inside it. For example, hitX 0..100 with capX 4..96 gives left and
     * right padding 4; a band with hitY starting at 0 and capY at 6 gives top padding 6. Bottom
     * padding stays 0 because the button has its own fixed surface height and sits at the top.
     */
    private fun applyCell(
        binding: RenderedHitCell,
        geometry: KeyboardDeckCellGeometryPx,
        band: KeyboardDeckRowBandPx,
    ) {
        (binding.host.layoutParams as LinearLayout.LayoutParams).apply {
            width = geometry.hitX.widthPx
            height = band.hitY.widthPx
            weight = 0f
            leftMargin = 0
            rightMargin = 0
        }.also(binding.host::setLayoutParams)
        // Top and bottom margins are not reset here; the host keeps the zeros from addDeckCell's
        // fresh params.
        binding.host.setPadding(
            geometry.capX.startPx - geometry.hitX.startPx,
            band.capY.startPx - band.hitY.startPx,
            geometry.hitX.endExclusivePx - geometry.capX.endExclusivePx,
            0,
        )
    }

    /**
     * Builds the nine-key layout as one composite row: on the left, the syllable rail beside the
     * key grid with a bottom utility row under them; on the right, a full-height action column. It
     * is not published as a deck, so width changes do not re-apply geometry to it.
     */
    private fun t9Rows(): List<LinearLayout> {
        val gridRows = KeyboardT9PagePlan.gridRows.map { row ->
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                clipChildren = false
                clipToPadding = false
                row.forEachIndexed { index, key -> addT9GridKey(this, key, index == 0, false) }
            }
        }
        // Grid height is a key height per row plus a row gap between rows; three rows, for
        // example, give three key heights and two gaps.
        val gridHeight = dp(KeyboardTokens.KEY_HEIGHT_DP) * gridRows.size + dp(KeyboardTokens.KEY_ROW_SPACING_DP) * (gridRows.size - 1)
        val keyGrid = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
            gridRows.forEachIndexed { index, row ->
                addView(
                    row,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(KeyboardTokens.KEY_HEIGHT_DP),
                    ).apply {
                        topMargin = if (index == 0) 0 else dp(KeyboardTokens.KEY_ROW_SPACING_DP)
                    },
                )
            }
        }
        // The rail keeps its fixed dp width and the grid takes the remaining width through weight
        // 1.
        val gridSection = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            clipChildren = false
            clipToPadding = false
            addView(
                t9SyllableRail(gridHeight),
                LinearLayout.LayoutParams(dp(KeyboardTokens.T9_SYLLABLE_RAIL_WIDTH_DP), ViewGroup.LayoutParams.MATCH_PARENT),
            )
            addView(
                keyGrid,
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                    marginStart = dp(KeyboardTokens.T9_SYLLABLE_RAIL_GRID_GAP_DP)
                },
            )
        }
        // Bottom-row widths come from t9BottomRowMetrics, keyed by the ids listed here; getValue
        // throws if the plan has no entry for one of them.
        val bottomSection = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            clipChildren = false
            clipToPadding = false
            // Computed once while this row is built, from the key-area width reported at that
            // moment.
            val metrics = t9BottomRowMetrics()
            listOf(
                "123" to keyButton("123", utility = true) {
                    handleRenderedT9Key(it, KeyboardT9PagePlan.Key.NumberPage)
                },
                "emoji" to keyButton(
                    label = "",
                    utility = true,
                    iconRes = R.drawable.ic_keyboard_emoji,
                ) { setMode(KeyboardInputMode.Emoji) }.apply {
                    contentDescription = "表情"
                },
                "，" to commaPeriodKeyButton(),
                "space" to keyButton("空格", utility = false) { it.submit(InputCommand.Space) },
                "language" to languageButton(),
            ).forEachIndexed { index, (id, view) ->
                addT9BottomKey(
                    container = this,
                    view = view,
                    baseWidthDp = metrics.getValue(id).widthDp,
                    isFirst = index == 0,
                    isLast = index == 4,
                )
            }
        }
        // The left column stacks the grid section over the bottom row with one row gap between
        // them.
        val leftSection = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
            addView(gridSection, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                gridHeight,
            ))
            addView(
                bottomSection,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(KeyboardTokens.KEY_HEIGHT_DP),
                ).apply {
                    topMargin = dp(KeyboardTokens.KEY_ROW_SPACING_DP)
                },
            )
        }
        // Full height of the left column: grid, one gap and the bottom row; the action column is
        // sized to match it.
        val compositeHeight = gridHeight + dp(KeyboardTokens.KEY_ROW_SPACING_DP) + dp(KeyboardTokens.KEY_HEIGHT_DP)
        val actionSection = t9ActionColumn(compositeHeight)
        // The outer row sets its own layout params, including the top spacing above the first key
        // row, since the caller receives only this row.
        return listOf(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            clipChildren = false
            clipToPadding = false
            addView(leftSection, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            addView(actionSection, LinearLayout.LayoutParams(dp(KeyboardTokens.T9_ACTION_COLUMN_WIDTH_DP), ViewGroup.LayoutParams.MATCH_PARENT))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                compositeHeight,
            ).apply { topMargin = dp(KeyboardTokens.FIRST_KEY_ROW_TOP_SPACING_DP) }
        })
    }

    /**
     * Builds the scrolling syllable candidate column, starts it with the visible number of empty
     * cells, and hands its views to onSyllableRail so later candidate lists can be drawn into it.
     */
    private fun t9SyllableRail(gridSpanPx: Int): View {
        // Integer division, so any remainder is left unused at the bottom; for example, 700 px
        // over 6 cells gives 116 px cells and 4 px spare.
        val cellHeight = gridSpanPx / KeyboardTokens.T9_SYLLABLE_RAIL_VISIBLE_CELLS
        val radius = dp(KeyboardTokens.T9_SYLLABLE_RAIL_RADIUS_DP).toFloat()
        // Cells are divided by lines that SyllableRailCells draws between neighbours.
        val cells = SyllableRailCells(context).apply {
            orientation = LinearLayout.VERTICAL
            repeat(KeyboardTokens.T9_SYLLABLE_RAIL_VISIBLE_CELLS) {
                addView(
                    t9SyllableRailCell(),
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        cellHeight,
                    ),
                )
            }
        }
        // The cells wrap their content inside the scroll view, so the rail scrolls only once there
        // are more cells than fit.
        val scroll = ScrollView(context).apply {
            isFillViewport = false
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
            isVerticalFadingEdgeEnabled = true
            setFadingEdgeLength(dp(20))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = radius
                setColor(uiColors.KEYBOARD_CARD)
                setStroke(dp(1).coerceAtLeast(1), uiColors.KEYBOARD_STROKE)
            }
            // Clipping to the rounded outline keeps scrolled cells inside the card's rounded
            // corners.
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, radius)
                }
            }
            addView(
                cells,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
        // The cell height is recorded so cells added later by applySyllableRail match the first
        // ones.
        onSyllableRail(
            SyllableRailViews(
                scrollView = scroll,
                cells = cells,
                cellHeightPx = cellHeight,
            ),
        )
        return scroll
    }

    /**
     * Rail cells are clickable but not focusable, so they react to touch without taking focus from
     * the editor.
     */
    private fun t9SyllableRailCell(): TextView {
        return TextView(context).apply {
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = false
            maxLines = 1
            textSize = KeyboardTokens.T9_SYLLABLE_RAIL_TEXT_SP
        }
    }

    /**
     * Uses the constructor's commandForRailItem to build each cell's command.
     */
    internal fun applySyllableRail(rail: SyllableRailViews, items: List<RailItem>) {
        applySyllableRail(
            rail = rail,
            items = items,
            commandForItem = commandForRailItem,
        )
    }

    /**
     * Resizes the rail to max(items, visible cells) and fills it. For example, with 5 visible
     * cells, 8 items give 8 cells and 3 items give 5 cells whose last two are blank and unbound.
     * Surplus cells are unbound before removal so no pending press cleanup is lost. The rail
     * scrolls back to the top on each update.
     */
    internal fun applySyllableRail(
        rail: SyllableRailViews,
        items: List<RailItem>,
        commandForItem: (RailItem) -> InputCommand,
    ) {
        val holder = rail.cells
        // The rail never shrinks below the visible cell count, so an empty list still shows blank
        // cells.
        val requiredCells = maxOf(items.size, KeyboardTokens.T9_SYLLABLE_RAIL_VISIBLE_CELLS)
        while (holder.childCount < requiredCells) {
            holder.addView(
                t9SyllableRailCell(),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    rail.cellHeightPx,
                ),
            )
        }
        // Removes from the end so the remaining cells keep their indexes.
        while (holder.childCount > requiredCells) {
            unbindTap(holder.getChildAt(holder.childCount - 1))
            holder.removeViewAt(holder.childCount - 1)
        }
        for (index in 0 until holder.childCount) {
            val cell = holder.getChildAt(index) as TextView
            applySyllableRailCell(
                cell = cell,
                item = items.getOrNull(index),
                commandForItem = commandForItem,
            )
        }
        // A new candidate list always starts scrolled to the first cell.
        rail.scrollView.scrollTo(0, 0)
    }

    /**
     * Swaps the tap commands on the existing cells without touching text, colour or cell count.
     * Items are matched by cell index, and cells past the end of items lose their binding.
     */
    internal fun rebindSyllableRailActions(
        rail: SyllableRailViews,
        items: List<RailItem>,
        commandForItem: (RailItem) -> InputCommand,
    ) {
        for (index in 0 until rail.cells.childCount) {
            bindSyllableRailCellAction(
                cell = rail.cells.getChildAt(index) as TextView,
                item = items.getOrNull(index),
                commandForItem = commandForItem,
            )
        }
    }

    /**
     * A null item clears the cell's text and tag and unbinds it. Active items are drawn in ink and
     * underlined; items with an insert value are drawn in ink without underline; others are muted.
     */
    private fun applySyllableRailCell(
        cell: TextView,
        item: RailItem?,
        commandForItem: (RailItem) -> InputCommand,
    ) {
        cell.text = item?.text.orEmpty()
        cell.contentDescription = item?.text
        cell.tag = item
        bindSyllableRailCellAction(cell, item, commandForItem)
        val active = item?.isActive == true
        val previewOnly = item?.insert != null
        cell.setTextColor(if (active || previewOnly) uiColors.KEYBOARD_INK else uiColors.KEYBOARD_MUTED)
        cell.paintFlags = if (active) {
            cell.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        } else {
            cell.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
        }
    }

    /**
     * The tap uses the scope current at bind time; if the tree was retired and no scope is stored,
     * bindTap's handlers do nothing for this cell.
     */
    private fun bindSyllableRailCellAction(
        cell: TextView,
        item: RailItem?,
        commandForItem: (RailItem) -> InputCommand,
    ) {
        if (item == null) {
            unbindTap(cell)
            return
        }
        val scope = renderingGestureScope
        bindTap(
            view = cell,
            scope = scope,
        ) { actionScope ->
            actionScope.submit(commandForItem(item))
        }
    }

    /**
     * Stacks backspace, reset and return vertically beside the T9 grid, each inset from the grid
     * by a 3.5 dp gap on the left.
     */
    private fun t9ActionColumn(compositeHeightPx: Int): LinearLayout {
        val gap = dp(3.5f)
        val backspace = keyButton(
            label = "",
            utility = true,
            iconRes = R.drawable.ic_keyboard_delete,
        ) { it.submit(InputCommand.Backspace) }.apply {
            contentDescription = "删除"
            installBackspaceRepeat(this)
        }
        val reset = keyButton("重输", utility = true) { it.submit(InputCommand.DiscardComposition) }
        val returnButton = returnKeyButton()
        val resetHeight = dp(KeyboardTokens.KEY_HEIGHT_DP)
        // The return key takes what is left of the column after two key heights and two gaps. For
        // example, with a three-row grid the composite height is four key heights plus three gaps,
        // leaving two key heights and one gap for return.
        val returnHeight = compositeHeightPx - resetHeight * 2 - dp(KeyboardTokens.KEY_ROW_SPACING_DP) * 2
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
            addView(keyShadowHost(backspace, surfaceHeightDp = KeyboardTokens.KEY_SURFACE_HEIGHT_DP, expandAccessibilityBounds = false).apply {
                setPadding(gap, 0, 0, 0)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(KeyboardTokens.KEY_HEIGHT_DP)))
            addView(
                keyShadowHost(reset, surfaceHeightDp = KeyboardTokens.KEY_SURFACE_HEIGHT_DP, expandAccessibilityBounds = false).apply {
                    setPadding(gap, 0, 0, 0)
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resetHeight).apply {
                    topMargin = dp(KeyboardTokens.KEY_ROW_SPACING_DP)
                },
            )
            // The return button's surface is taller than the standard surface so it fills its
            // taller slot.
            addView(
                keyShadowHost(
                    returnButton,
                    surfaceHeightDp = 106,
                    expandAccessibilityBounds = false,
                ).apply { setPadding(gap, 0, 0, 0) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, returnHeight).apply {
                    topMargin = dp(KeyboardTokens.KEY_ROW_SPACING_DP)
                },
            )
        }
    }

    /**
     * Buttons are wrapped in a shadow host; other views, such as the comma-period key's host, are
     * added as they are. Inner edges get 3 dp padding, and the first and last keys keep 0 on their
     * outer edge.
     */
    private fun addT9BottomKey(
        container: LinearLayout,
        view: View,
        baseWidthDp: Float,
        isFirst: Boolean,
        isLast: Boolean,
    ) {
        // keyShadowHost uses the button's content description as the cell id.
        val surfaceView = (view as? Button)?.let {
            keyShadowHost(it, surfaceHeightDp = KeyboardTokens.KEY_SURFACE_HEIGHT_DP, expandAccessibilityBounds = false)
        } ?: view
        surfaceView.setPadding(if (isFirst) 0 else dp(3f), 0, if (isLast) 0 else dp(3f), 0)
        container.addView(
            surfaceView,
            LinearLayout.LayoutParams(dp(baseWidthDp), ViewGroup.LayoutParams.MATCH_PARENT),
        )
    }

    /**
     * Adds a digit or separator key to a grid row with 3.5 dp padding between keys and an equal
     * share of the row width.
     */
    private fun addT9GridKey(
        container: LinearLayout,
        key: KeyboardT9PagePlan.Key,
        isFirst: Boolean,
        isLast: Boolean,
    ) {
        val view = when (key) {
            is KeyboardT9PagePlan.Key.Digit -> t9CharacterKey(
                key = key,
                letters = key.letters,
            )
            KeyboardT9PagePlan.Key.Separator -> t9CharacterKey(key, "分词")
            // The number-page key belongs in the bottom row; finding it in grid rows is a
            // precondition failure that throws.
            KeyboardT9PagePlan.Key.NumberPage -> error("功能键 $key 不属于九键格子")
        }.apply {
            setPadding(
                if (isFirst) 0 else dp(3.5f),
                0,
                if (isLast) 0 else dp(3.5f),
                0,
            )
        }
        addWeightedKeyView(
            container = container,
            view = view,
            isLast = isLast,
            columnSpacingAbsorbed = true,
        )
    }

    /**
     * A T9 key is a host frame with a top-aligned button of standard surface height; the letters
     * serve as the hit cell id and the description.
     */
    private fun t9CharacterKey(
        key: KeyboardT9PagePlan.Key,
        letters: String,
    ): FrameLayout {
        val surfaceHeightDp = KeyboardTokens.KEY_SURFACE_HEIGHT_DP
        val surface = FrameLayout(context).apply {
            clipChildren = false
            clipToPadding = false
        }
        val button = keyButton(letters, utility = false) { scope -> handleRenderedT9Key(scope, key) }.apply {
            contentDescription = letters
            textSize = 19f
        }
        surface.addView(
            button,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(surfaceHeightDp),
                Gravity.TOP,
            ),
        )
        // Accessibility bounds stay on the button for T9 keys, since they are not sized by deck
        // geometry.
        return configureHitCell(
            id = letters,
            host = surface,
            endpoint = button,
            expandAccessibilityBounds = false,
        ).host
    }

    /**
     * The width passed to the layout plan is in dp: key-area width minus both insets, divided by
     * density, minus the action column. For example, 1080 px minus 44 px of insets at density 2 is
     * 518 dp, and a 60 dp column leaves 458 dp.
     */
    private fun t9BottomRowMetrics(): Map<String, KeyboardKeyMetric> {
        val density = resources.displayMetrics.density.coerceAtLeast(1f)
        val availableWidthDp = (keyAreaWidthPx() - dp(KeyboardTokens.KEY_AREA_HORIZONTAL_INSET_DP) * 2) / density - KeyboardTokens.T9_ACTION_COLUMN_WIDTH_DP.toFloat()
        return KeyboardLayoutPlan.t9BottomRow(availableWidthDp)
    }

    /**
     * Builds a symbol deck with the same four-row shape as the letter deck, taking its characters
     * and labels from the presentation for the current symbol language and page.
     */
    private fun symbolRows(): List<LinearLayout> {
        val page = symbolPage
        // The first two presentation rows become rows 0 and 1; the last row's symbols go into the
        // third-row character segment between modifier and backspace.
        val presentation = KeyboardSymbolPagePlan.presentation(symbolLanguageProvider(), page)
        val symbolRows = presentation.rows
        val rows = symbolRows.take(2).map { row ->
            val rowView = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isMotionEventSplittingEnabled = true
            }
            val cells = row.map { symbol ->
                addSymbolKey(
                    rowView,
                    symbol,
                    keyButton(symbol, utility = false) { it.submit(InputCommand.CommitLiteral(symbol)) },
                )
            }
            rowView to cells
        }

        val thirdRowCells = mutableListOf<RenderedHitCell>()
        val thirdRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isMotionEventSplittingEnabled = true
        }
        // The modifier moves to the plan's next page and asks the owner to render again, so a
        // fresh deck with a new scope replaces this one.
        val modifierButton = keyButton(presentation.modifierLabel, utility = true) {
            setSymbolPage(KeyboardSymbolPagePlan.pageAfterModifier(symbolPage))
            renderKeyboardRows()
        }
        thirdRowCells += addFixedKey(thirdRow, presentation.modifierLabel, modifierButton)
        val thirdRowCharacterSegment = LinearLayout(thirdRow.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isMotionEventSplittingEnabled = true
        }
        symbolRows.last().forEach { symbol ->
            thirdRowCells += addSymbolKey(
                thirdRowCharacterSegment,
                symbol,
                keyButton(symbol, utility = false) { it.submit(InputCommand.CommitLiteral(symbol)) },
            )
        }
        thirdRow.addView(thirdRowCharacterSegment, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT))
        val backspaceButton = keyButton(
            label = "",
            utility = true,
            iconRes = R.drawable.ic_keyboard_delete,
        ) { it.submit(InputCommand.Backspace) }.apply {
            contentDescription = "删除"
            installBackspaceRepeat(this)
        }
        thirdRowCells += addFixedKey(thirdRow, "backspace", backspaceButton)

        val bottomRowCells = mutableListOf<RenderedHitCell>()
        val bottomRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isMotionEventSplittingEnabled = true
        }
        // Returns to whichever input mode the presentation names, not necessarily the letter
        // layout that was open before.
        val lettersButton = keyButton(
            label = presentation.alphabetReturnTitle,
            utility = true,
        ) { setMode(presentation.alphabetReturnMode) }.apply {
            contentDescription = "返回字母键盘"
        }
        bottomRowCells += addFixedKey(bottomRow, "letters", lettersButton)
        bottomRowCells += addFixedKey(
            bottomRow,
            presentation.bottomCharacters.left,
            symbolRowsBottomCharacterButton(presentation.bottomCharacters.left),
        )
        bottomRowCells += addFixedKey(
            bottomRow,
            "space",
            keyButton(presentation.spaceTitle, utility = false) { it.submit(InputCommand.Space) },
        )
        bottomRowCells += addFixedKey(
            bottomRow,
            presentation.bottomCharacters.right,
            symbolRowsBottomCharacterButton(presentation.bottomCharacters.right),
        )
        bottomRowCells += addFixedKey(bottomRow, "return", returnKeyButton())

        val rowViews = rows.map { (rowView, _) -> rowView } + thirdRow + bottomRow
        val cellsByRow = rows.map { (_, cells) -> cells } + listOf(
            thirdRowCells,
            bottomRowCells,
        )
        // Symbol decks carry their language so reconcile can rebuild geometry for it after a width
        // change.
        publishRenderedDeck(page, presentation.language, rowViews, cellsByRow, thirdRowCharacterSegment)
        return rowViews
    }

    private fun symbolRowsBottomCharacterButton(symbol: String): Button {
        return keyButton(symbol, utility = false) { scope -> scope.submit(InputCommand.CommitLiteral(symbol)) }
    }

    /**
     * Shares remaining width equally by weight 1, added on top of baseWidthDp when that is
     * positive. The right gap is omitted on the last key, or when key padding already provides
     * spacing.
     */
    private fun addWeightedKeyView(
        container: LinearLayout,
        view: View,
        isLast: Boolean,
        columnSpacingAbsorbed: Boolean,
        baseWidthDp: Float = 0f,
    ) {
        view.layoutParams = LinearLayout.LayoutParams(
            if (baseWidthDp > 0f) dp(baseWidthDp) else 0,
            ViewGroup.LayoutParams.MATCH_PARENT,
            1f,
        ).apply {
            rightMargin = if (isLast || columnSpacingAbsorbed) 0 else dp(KeyboardTokens.KEY_COLUMN_SPACING_DP)
        }
        container.addView(view)
    }

    /**
     * Preview alignment is computed from where the letter sits in its row string.
     */
    private fun addLetterKey(container: LinearLayout, letter: Char, row: String): RenderedHitCell {
        return addDeckCell(container, letterKey(letter, previewAlignmentFor(letter, row)))
    }

    private fun addSymbolKey(container: LinearLayout, symbol: String, button: Button): RenderedHitCell {
        return addDeckCell(
            container,
            keyShadowHitCell(
                id = symbol,
                button = button,
                surfaceHeightDp = KeyboardTokens.KEY_SURFACE_HEIGHT_DP,
                expandAccessibilityBounds = true,
            ),
        )
    }

    private fun addFixedKey(container: LinearLayout, id: String, button: Button): RenderedHitCell {
        return addDeckCell(
            container,
            keyShadowHitCell(
                id = id,
                button = button,
                surfaceHeightDp = KeyboardTokens.KEY_SURFACE_HEIGHT_DP,
                expandAccessibilityBounds = true,
            ),
        )
    }

    /**
     * Adds a cell that was built elsewhere with its own host, such as the comma-period key.
     */
    private fun addFixedKeyView(container: LinearLayout, binding: RenderedHitCell): RenderedHitCell {
        return addDeckCell(container, binding)
    }

    /**
     * Adds the host with zero width and no weight; the real width comes from applyCell once
     * geometry is applied.
     */
    private fun addDeckCell(
        container: LinearLayout,
        binding: RenderedHitCell,
    ): RenderedHitCell {
        container.addView(
            binding.host,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        return binding
    }

    /**
     * Builds a shadow host for a button outside the deck and returns only the host, using the
     * content description as the id.
     */
    private fun keyShadowHost(
        button: Button,
        surfaceHeightDp: Int = KeyboardTokens.KEY_SURFACE_HEIGHT_DP,
        expandAccessibilityBounds: Boolean = true,
    ): FrameLayout =
        keyShadowHitCell(
            id = button.contentDescription?.toString().orEmpty(),
            button = button,
            surfaceHeightDp = surfaceHeightDp,
            expandAccessibilityBounds = expandAccessibilityBounds,
        ).host

    /**
     * Places the button at the top of a frame host at the surface height; the host's height and
     * padding, set later, decide the touch area around the visible key.
     */
    private fun keyShadowHitCell(
        id: String,
        button: Button,
        surfaceHeightDp: Int = KeyboardTokens.KEY_SURFACE_HEIGHT_DP,
        expandAccessibilityBounds: Boolean = true,
    ): RenderedHitCell {
        val host = FrameLayout(context).apply {
            clipChildren = false
            clipToPadding = false
        }
        host.addView(
            button,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(surfaceHeightDp),
                Gravity.TOP,
            ),
        )
        return configureHitCell(
            id = id,
            host = host,
            endpoint = button,
            expandAccessibilityBounds = expandAccessibilityBounds,
        )
    }

    /**
     * Makes the whole host act for the endpoint: clicks call the endpoint's performClick and
     * touches are re-dispatched in the endpoint's coordinates, so presses in the gap around a key
     * still reach it. With expanded accessibility, the host is hidden from accessibility and the
     * endpoint reports the host's bounds.
     */
    private fun configureHitCell(
        id: String,
        host: FrameLayout,
        endpoint: View,
        expandAccessibilityBounds: Boolean = true,
    ): RenderedHitCell {
        val cell = RenderedHitCell(id = id, host = host, endpoint = endpoint)
        host.apply {
            isClickable = true
            isFocusable = false
            isMotionEventSplittingEnabled = true
            setOnClickListener { endpoint.performClick() }
            // The listener returns the endpoint's dispatch result, so an endpoint that consumes
            // the touch keeps the host from also handling it as its own click.
            setOnTouchListener { _, event -> forwardHitCellEvent(endpoint, event) }
            if (expandAccessibilityBounds) {
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                endpoint.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                installHitCellAccessibility(this, endpoint)
            }
        }
        return cell
    }

    /**
     * Copies the event and shifts it by the endpoint's offset inside the host. For example, a
     * touch at (10, 30) with the endpoint at left 4, top 12 arrives as (6, 18). The copy is
     * recycled in finally even if dispatch throws.
     */
    private fun forwardHitCellEvent(endpoint: View, event: MotionEvent): Boolean {
        val forwarded = MotionEvent.obtain(event).apply {
            offsetLocation(-endpoint.left.toFloat(), -endpoint.top.toFloat())
        }
        return try {
            endpoint.dispatchTouchEvent(forwarded)
        } finally {
            forwarded.recycle()
        }
    }

    /**
     * The delegate widens the reported screen bounds to the whole host, and hover events on the
     * host are forwarded so touch exploration over the padding finds the key.
     */
    private fun installHitCellAccessibility(host: FrameLayout, endpoint: View) {
        endpoint.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(
                view: View,
                info: AccessibilityNodeInfo,
            ) {
                // The base node is filled in first so only the bounds are overridden.
                super.onInitializeAccessibilityNodeInfo(view, info)
                // Report the whole hit cell as the key's bounds.
                val bounds = Rect(0, 0, host.width, host.height)
                val location = IntArray(2)
                host.getLocationOnScreen(location)
                bounds.offset(location[0], location[1])
                info.setBoundsInScreen(bounds)
            }
        }
        host.setOnHoverListener { _, event -> forwardHitCellHover(endpoint, event) }
    }

    /**
     * Same copy-and-offset scheme as touch forwarding, sent through dispatchGenericMotionEvent,
     * which carries hover events.
     */
    private fun forwardHitCellHover(endpoint: View, event: MotionEvent): Boolean {
        val forwarded = MotionEvent.obtain(event).apply {
            offsetLocation(-endpoint.left.toFloat(), -endpoint.top.toFloat())
        }
        return try {
            endpoint.dispatchGenericMotionEvent(forwarded)
        } finally {
            forwarded.recycle()
        }
    }

    /**
     * The icon and description follow English versus other typing modes; the icon is set with no
     * tint, so it keeps its own colours.
     */
    private fun applyLanguageButtonPresentation(button: Button) {
        val english = typingMode == TypingMode.English
        val icon = if (english) {
            R.drawable.ic_keyboard_language_toggle_english
        } else {
            R.drawable.ic_keyboard_language_toggle_chinese
        }
        button.contentDescription = if (english) {
            "当前英文，切换中文"
        } else {
            "当前中文，切换英文"
        }
        button.background = keyBackground(utility = false, accent = false)
        setKeyboardIcon(button, icon, widthDp = 20, heightDp = 21, tintColor = null)
    }

    /**
     * The button is recorded so an in-place refresh can switch its icon when the typing mode
     * changes.
     */
    private fun languageButton(): Button {
        val button = keyButton("", false, false) { toggleLanguageMode() }
        applyLanguageButtonPresentation(button)
        renderedLanguageButton = button
        return button
    }

    /**
     * Any state other than Off draws the button in accent colours and marks it activated; only
     * Locked switches to the caps-lock icon. The Off description differs between Pinyin and other
     * modes.
     */
    private fun applyShiftButtonPresentation(button: Button) {
        val presentation = shiftPresentation
        val active = presentation != KeyboardShiftPresentation.Off
        val icon = if (presentation == KeyboardShiftPresentation.Locked) {
            R.drawable.ic_keyboard_caps_lock
        } else {
            R.drawable.ic_keyboard_shift
        }
        button.tag = "keyboard.shift"
        button.contentDescription = when (presentation) {
            KeyboardShiftPresentation.Off -> if (typingMode == TypingMode.Pinyin) {
                "大写锁定，当前关闭"
            } else {
                "Shift，当前关闭"
            }
            KeyboardShiftPresentation.Once -> "Shift，下一字母大写"
            KeyboardShiftPresentation.Locked -> "大写锁定，当前开启"
        }
        button.isActivated = active
        button.setTextColor(if (active) uiColors.ON_ACCENT else uiColors.KEYBOARD_INK)
        button.background = keyBackground(utility = true, accent = active)
        setKeyboardIcon(
            button,
            icon,
            widthDp = 23,
            heightDp = 23,
            tintColor = if (active) uiColors.ON_ACCENT else uiColors.KEYBOARD_INK,
        )
    }

    /**
     * Builds a letter key whose label follows input mode and shift. Pressing shows a preview
     * bubble from the preview layer, if one exists, and returns a cleanup that bindTap runs when
     * the press ends or is cancelled. The preview reads the button's text at press time, so a
     * label changed in place is what gets shown.
     */
    private fun letterKey(letter: Char, previewAlignment: KeyboardPopupAlignment): RenderedHitCell {
        val label = KeyboardLetterLabel.display(
            letter = letter,
            mode = currentKeyboardInputMode(),
            usesUppercase = shiftPresentation.usesUppercase,
        )
        val button = keyButton(
            label = label,
            utility = false,
            onDown = { key ->
                val layer = keyPreviewLayerProvider() ?: return@keyButton null
                val handle = KeyboardKeyPreviewLayer.Handle()
                layer.show(
                    handle = handle,
                    label = (key as TextView).text.toString(),
                    anchor = key,
                    alignment = previewAlignment,
                )
                val cleanup = {
                    layer.hide(handle)
                }
                cleanup
            },
            onTap = { scope -> submitLetter(scope, letter) },
        ).apply {
            contentDescription = label
            tag = KeyboardKeyTags.letter(letter)
        }
        // Registered for in-place relabelling; only letter keys are tracked this way.
        renderedLetterKeys += RenderedLetterKey(letter, button)
        return keyShadowHitCell(
            id = letter.toString(),
            button = button,
            surfaceHeightDp = KeyboardTokens.KEY_SURFACE_HEIGHT_DP,
            expandAccessibilityBounds = true,
        )
    }

    /**
     * Letters at the row ends align their preview inward. For example, 'q' in "qwertyuiop" is
     * Leading, 'p' is Trailing, and 'w' is Center.
     */
    private fun previewAlignmentFor(letter: Char, row: String): KeyboardPopupAlignment =
        when (letter) {
            row.first() -> KeyboardPopupAlignment.Leading
            row.last() -> KeyboardPopupAlignment.Trailing
            else -> KeyboardPopupAlignment.Center
        }

    /**
     * Draws the long-press punctuation bubble: a rounded body with a curved stem pointing down
     * toward the key, and the options laid out in a row with the selected one highlighted in the
     * accent colour. Its content comes entirely from the presentation passed to show or update.
     */
    internal inner class CommaPeriodPopupView : View(this@KeyFaceViewController.context) {
        private var presentation: CommaPeriodPopupPresentation = CommaPeriodKeyPlan.popupPresentation(
            language = KeyboardSymbolLanguage.Chinese,
            translationXDp = 0f,
        )
        private val bubblePath = Path()
        private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = uiColors.KEY
            style = Paint.Style.FILL
            setShadowLayer(
                dp(4).toFloat(),
                0f,
                dp(2).toFloat(),
                if (uiColors.isDark) {
                    colorWithAlpha(uiColors.SHADOW, 46)
                } else {
                    0x2E000000
                },
            )
        }
        private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (uiColors.isDark) {
                colorWithAlpha(uiColors.KEYBOARD_STROKE, 128)
            } else {
                0x14000000
            }
            style = Paint.Style.STROKE
            strokeWidth = resources.displayMetrics.density.coerceAtLeast(1f) * 0.5f
        }
        private val selectionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = uiColors.ACCENT
            style = Paint.Style.FILL
        }
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        private val rect = RectF()

        init {
            // A software layer is used so the shadow layer set on fillPaint is drawn for the path.
            setLayerType(LAYER_TYPE_SOFTWARE, null)
            setWillNotDraw(false)
        }

        /**
         * Updates before showing, so the bubble never appears with the previous presentation.
         */
        fun show(next: CommaPeriodPopupPresentation) {
            update(next)
            visibility = VISIBLE
        }

        fun hide() {
            visibility = GONE
        }

        fun update(next: CommaPeriodPopupPresentation) {
            presentation = next
            invalidate()
        }

        /**
         * Sizes are given in dp in the presentation and converted here with the density clamped to
         * at least 1.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val density = resources.displayMetrics.density.coerceAtLeast(1f)
            val bodyHeight = presentation.bodyHeightDp * density
            val totalHeight = presentation.totalHeightDp * density
            val radius = presentation.cornerRadiusDp * density
            val stemHalfWidth = presentation.stemWidthDp * density / 2f
            val stemCenterX = width / 2f + presentation.stemOffsetDp * density
            val stemRadius = presentation.stemCornerRadiusDp * density

            bubblePath.reset()
            rect.set(0f, 0f, width.toFloat(), bodyHeight)
            bubblePath.addRoundRect(rect, radius, radius, Path.Direction.CW)
            // The stem starts 1 px above the body's bottom edge so it overlaps the body, and its
            // two curves meet at totalHeight, shifted sideways by stemOffsetDp.
            bubblePath.moveTo(stemCenterX - stemHalfWidth, bodyHeight - 1f)
            bubblePath.quadTo(
                stemCenterX - stemHalfWidth + stemRadius,
                bodyHeight + stemRadius,
                stemCenterX,
                totalHeight,
            )
            bubblePath.quadTo(
                stemCenterX + stemHalfWidth - stemRadius,
                bodyHeight + stemRadius,
                stemCenterX + stemHalfWidth,
                bodyHeight - 1f,
            )
            bubblePath.close()
            canvas.drawPath(bubblePath, fillPaint)
            canvas.drawPath(bubblePath, strokePaint)

            val optionWidth = presentation.optionWidthDp * density
            val optionSpacing = presentation.optionSpacingDp * density
            // Centres the options in the body. For example, a 120 dp body with two 40 dp options
            // and 8 dp spacing leaves (120 - 80 - 8) / 2 = 16 dp on each side; with no options the
            // gap count is clamped to 0.
            val horizontalInset = (
                presentation.bodyWidthDp -
                    presentation.options.size * presentation.optionWidthDp -
                    (presentation.options.size - 1).coerceAtLeast(0) *
                    presentation.optionSpacingDp
                ) / 2f * density
            val selectionHeight = presentation.selectionHeightDp * density
            val selectionTop = (bodyHeight - selectionHeight) / 2f
            val selectionRadius = presentation.selectionCornerRadiusDp * density
            // Options are compared with selectedValue by value, so each matching option is
            // highlighted.
            presentation.options.forEachIndexed { index, option ->
                val left = horizontalInset + index * (optionWidth + optionSpacing)
                val centerX = left + optionWidth / 2f
                if (option.value == presentation.selectedValue) {
                    rect.set(left, selectionTop, left + optionWidth, selectionTop + selectionHeight)
                    canvas.drawRoundRect(rect, selectionRadius, selectionRadius, selectionPaint)
                }
                textPaint.textSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    option.fontSizeSp,
                    resources.displayMetrics,
                )
                textPaint.color = if (option.value == presentation.selectedValue) {
                    uiColors.ON_ACCENT
                } else {
                    uiColors.KEYBOARD_INK
                }
                // Vertically centres the text on the selection band using the font's ascent and
                // descent, plus any per-option glyph offset.
                val baseline = selectionTop +
                    selectionHeight / 2f -
                    (textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 2f +
                    option.glyphOffsetYDp * density
                canvas.drawText(option.label, centerX, baseline, textPaint)
            }
        }
    }

    /**
     * Returns only the host for the T9 bottom row, with accessibility left on the surface's own
     * bounds.
     */
    private fun commaPeriodKeyButton(): FrameLayout =
        commaPeriodHitCell(supportsAccessibility = false).host

    /**
     * Builds the comma-period key: a surface with a small upper label and a large lower label,
     * plus a hidden popup sitting above it in the same host. The key is stored as
     * renderedCommaPeriodKey so a refresh can swap characters when the language changes.
     */
    private fun commaPeriodHitCell(supportsAccessibility: Boolean): RenderedHitCell {
        val surfaceHeightDp = KeyboardTokens.KEY_SURFACE_HEIGHT_DP
        lateinit var surface: FrameLayout
        lateinit var periodLabel: TextView
        lateinit var commaLabel: TextView
        lateinit var popup: CommaPeriodPopupView
        val key = FrameLayout(context).apply {
            clipChildren = false
            clipToPadding = false
        }
        val language = commaPeriodLanguage()
        val initialPresentation = CommaPeriodKeyPlan.popupPresentation(language, 0f)
        // The surface is the click and touch endpoint; the host forwards to it through
        // configureHitCell.
        surface = FrameLayout(key.context).apply {
            isClickable = true
            isFocusable = true
            minimumHeight = 0
            background = keyBackground(utility = false, accent = false)
            elevation = dp(1).toFloat()
        }
        periodLabel = TextView(key.context).apply {
            textSize = 13f
            setTextColor(
                if (uiColors.isDark) {
                    colorWithAlpha(uiColors.KEYBOARD_MUTED, 184)
                } else {
                    0x77697180
                },
            )
            gravity = Gravity.CENTER
            includeFontPadding = true
            // Both labels fill the surface and are shifted by translation, which places them in
            // different corners without extra layout.
            translationX = dp(3.5f).toFloat()
            translationY = -dp(7).toFloat()
        }
        surface.addView(periodLabel, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        commaLabel = TextView(key.context).apply {
            textSize = 23f
            setTextColor(uiColors.KEYBOARD_INK)
            gravity = Gravity.CENTER
            includeFontPadding = true
            translationX = dp(6).toFloat()
            translationY = dp(4).toFloat()
        }
        surface.addView(commaLabel, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        key.addView(
            surface,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(surfaceHeightDp),
                Gravity.TOP,
            ),
        )
        // The popup starts hidden and is positioned from the initial presentation's offsets; it is
        // kept out of accessibility, since the surface's description stands for the key.
        popup = CommaPeriodPopupView().apply {
            visibility = View.GONE
            elevation = dp(8).toFloat()
            update(initialPresentation)
            translationX = dp(initialPresentation.horizontalOffsetDp).toFloat()
            translationY = dp(initialPresentation.verticalOffsetDp).toFloat()
            contentDescription = "标点选择"
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        key.addView(
            popup,
            FrameLayout.LayoutParams(
                dp(initialPresentation.bodyWidthDp),
                dp(initialPresentation.totalHeightDp),
                Gravity.TOP or Gravity.CENTER_HORIZONTAL,
            ),
        )
        val rendered = RenderedCommaPeriodKey(
            surface = surface,
            periodLabel = periodLabel,
            commaLabel = commaLabel,
            popup = popup,
        )
        applyCommaPeriodPresentation(rendered)
        // Stored before configureHitCell, while renderingGestureScope is still the scope that
        // installCommaPeriodShortcut captured.
        renderedCommaPeriodKey = rendered
        return configureHitCell(
            id = "，",
            host = key,
            endpoint = surface,
            expandAccessibilityBounds = supportsAccessibility,
        )
    }

    /**
     * English typing uses English punctuation; every other mode uses Chinese.
     */
    private fun commaPeriodLanguage(): KeyboardSymbolLanguage =
        if (typingMode == TypingMode.English) {
            KeyboardSymbolLanguage.English
        } else {
            KeyboardSymbolLanguage.Chinese
        }

    /**
     * Pushes the current language's characters, description and popup into an existing
     * comma-period key and reinstalls its shortcut so taps commit the new characters.
     */
    private fun applyCommaPeriodPresentation(rendered: RenderedCommaPeriodKey) {
        val language = commaPeriodLanguage()
        val characters = CommaPeriodKeyPlan.characters(language)
        // Returns early when both labels already show the current characters, so an unchanged
        // language keeps its existing listeners.
        if (rendered.periodLabel.text.toString() == characters.period &&
            rendered.commaLabel.text.toString() == characters.comma
        ) return
        rendered.surface.contentDescription = CommaPeriodKeyPlan.contentDescription(language)
        rendered.periodLabel.text = characters.period
        rendered.commaLabel.text = characters.comma
        rendered.popup.update(CommaPeriodKeyPlan.popupPresentation(language, translationXDp = 0f))
        installCommaPeriodShortcut(
            button = rendered.surface,
            popup = rendered.popup,
            language = language,
        )
    }

    /**
     * Installs the comma-period gesture: a tap commits the comma, while holding past the plan's
     * long-press delay opens the popup and the horizontal release offset picks the text. The
     * previous binding is unbound first, and the cleanup tag lets unbindTap cancel an active
     * gesture.
     */
    private fun installCommaPeriodShortcut(
        button: View,
        popup: CommaPeriodPopupView? = null,
        language: KeyboardSymbolLanguage,
    ) {
        unbindTap(button)
        val scope = renderingGestureScope
        var gesture: CommaPeriodGesture? = null
        var cancelCurrent: (() -> Unit)? = null
        // Runs on the main handler after the delay; it does nothing if the gesture ended or the
        // scope went stale, which stops a late callback from opening the popup.
        val longPressRunnable = Runnable {
            val current = gesture?.takeIf { scope?.isCurrent() == true } ?: return@Runnable
            current.longPressed = true
            popup?.show(
                CommaPeriodKeyPlan.popupPresentation(
                    language = language,
                    translationXDp = 0f,
                ),
            )
            if (scope?.isCurrent() == true) {
                button.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            }
        }

        // Ends the gesture on the scope first, then runs the local cancel, which clears the
        // pending long press, pressed state, gesture and popup.
        fun cancelGesture() {
            val cancel = cancelCurrent ?: return
            scope?.endGesture(cancel)
            cancel()
        }

        button.setTag(R.id.keyboard_key_press_cleanup, Runnable { cancelGesture() })
        // Reached through performClick, such as the host's click forwarding or an accessibility
        // click, and commits the comma without a gesture.
        button.setOnClickListener {
            if (scope != null && scope.isCurrent()) {
                button.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                scope.submit(InputCommand.CommitLiteral(CommaPeriodKeyPlan.characters(language).comma))
            }
        }
        // A tap commits the comma; a long press opens the popup and the release offset picks the option.
        button.setOnTouchListener { touchedView, event ->
            when (event.actionMasked) {
                // Any previous gesture is cancelled before a new one; the new one starts only if
                // the scope agrees to begin it.
                MotionEvent.ACTION_DOWN -> {
                    cancelGesture()
                    if (scope != null && scope.isCurrent()) {
                        val nextGesture = CommaPeriodGesture(event.x)
                        lateinit var cancel: () -> Unit
                        cancel = {
                            mainHandler.removeCallbacks(longPressRunnable)
                            if (cancelCurrent === cancel) cancelCurrent = null
                            gesture = null
                            touchedView.isPressed = false
                            popup?.hide()
                        }
                        // If the scope refuses, nothing is stored and no long press is scheduled.
                        if (scope.beginGesture(cancel)) {
                            cancelCurrent = cancel
                            gesture = nextGesture
                            touchedView.isPressed = true
                            mainHandler.postDelayed(longPressRunnable, CommaPeriodKeyPlan.longPressDelayMs.toLong())
                        }
                    }
                }
                // After a long press, each move redraws the popup with the finger's offset in dp
                // from the down position; for example, 60 px to the right at density 3 is 20 dp.
                MotionEvent.ACTION_MOVE -> {
                    val currentGesture = gesture?.takeIf { scope?.isCurrent() == true }
                    if (currentGesture != null && currentGesture.longPressed) {
                        val horizontalOffsetDp =
                            (event.x - currentGesture.downX) / resources.displayMetrics.density.coerceAtLeast(1f)
                        popup?.show(
                            CommaPeriodKeyPlan.popupPresentation(
                                language = language,
                                translationXDp = horizontalOffsetDp,
                            ),
                        )
                    }
                }
                // The offset and the scope are read before cancelGesture clears the gesture,
                // because the commit needs both afterwards.
                MotionEvent.ACTION_UP -> {
                    val currentGesture = gesture
                    val releaseOffsetDp = currentGesture?.let {
                        (event.x - it.downX) / resources.displayMetrics.density.coerceAtLeast(1f)
                    }
                    // A release with no active gesture, or a stale scope, commits nothing.
                    val submitScope = scope?.takeIf { currentGesture != null && it.isCurrent() }
                    cancelGesture()
                    if (submitScope != null && currentGesture != null) {
                        val text = CommaPeriodKeyPlan.commitText(
                            language = language,
                            longPressed = currentGesture.longPressed,
                            translationXDp = requireNotNull(releaseOffsetDp),
                        )
                        // Only a plain tap gets a haptic tick on release; a long press already
                        // gave its feedback when the popup opened.
                        if (!currentGesture.longPressed) {
                            touchedView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                        }
                        submitScope.submit(InputCommand.CommitLiteral(text))
                    }
                }
                MotionEvent.ACTION_CANCEL -> cancelGesture()
            }
            // Every event is consumed so the surface's own click handling does not also fire on
            // release.
            true
        }
    }

    /**
     * Binds press-and-release behaviour to a view through one scope. A press must be accepted by
     * scope.beginGesture, and the action runs on release only if the press is still active and the
     * scope is current. The shared cancel is idempotent: it ends the gesture only once, clears the
     * pressed state and runs any cleanup returned by onDown.
     */
    private fun bindTap(
        view: View,
        scope: KeyboardInputView.GestureScope?,
        onDown: (View) -> (() -> Unit)? = { null },
        onDownFeedback: (View) -> Unit = {},
        onClickFeedback: (View) -> Unit = {},
        action: (KeyboardInputView.GestureScope) -> Unit,
    ) {
        // Removes any earlier binding, running its cleanup, so one view never has two active
        // bindings.
        unbindTap(view)
        var active = false
        var previewCleanup: (() -> Unit)? = null
        lateinit var cancel: () -> Unit
        cancel = {
            if (active) {
                active = false
                scope?.endGesture(cancel)
            }
            view.isPressed = false
            previewCleanup?.invoke()
            previewCleanup = null
        }
        // Stored under the cleanup tag so unbindTap can end this binding's gesture from outside.
        view.setTag(R.id.keyboard_key_press_cleanup, Runnable { cancel() })
        // The action fires on release only while the gesture is still owned by the current scope.
        view.setOnTouchListener { touchedView, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    cancel()
                    if (scope != null && scope.isCurrent()) {
                        active = true
                        // When the scope refuses, active is reset so no endGesture is sent for a
                        // gesture that never began, and no preview is shown.
                        if (!scope.beginGesture(cancel)) {
                            active = false
                            return@setOnTouchListener true
                        }
                        touchedView.isPressed = true
                        previewCleanup = onDown(touchedView)
                        onDownFeedback(touchedView)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // Checked before cancel, which clears active.
                    val shouldAct = active && scope != null && scope.isCurrent()
                    cancel()
                    if (shouldAct) {
                        action(requireNotNull(scope))
                    }
                }
                MotionEvent.ACTION_CANCEL -> cancel()
            }
            true
        }
        // Handles clicks that are not touch releases, such as the host's forwarding or
        // accessibility actions; these skip beginGesture and the preview.
        view.setOnClickListener {
            if (scope != null && scope.isCurrent()) {
                onClickFeedback(view)
                action(scope)
            }
        }
    }

    /**
     * Runs the stored cleanup before the listeners go, so a gesture in progress is ended instead
     * of left active on its scope.
     */
    private fun unbindTap(view: View) {
        val cleanup = view.getTag(R.id.keyboard_key_press_cleanup) as? Runnable
        view.setTag(R.id.keyboard_key_press_cleanup, null)
        cleanup?.run()
        view.isPressed = false
        view.setOnTouchListener(null)
        view.setOnClickListener(null)
    }

    /**
     * Deletes once on press, then repeats after the first delay and every interval while held. For
     * example, with a 400 ms first delay and a 50 ms interval, a one-second hold deletes at 0,
     * 400, 450 and so on up to 1000 ms, 14 times. Release or cancel stops the repeats.
     */
    private fun installBackspaceRepeat(button: Button) {
        // Drops the single-tap binding that keyButton installed, so presses are handled only here.
        unbindTap(button)
        val scope = renderingGestureScope
        var active = false
        var cancelCurrent: (() -> Unit)? = null
        // Each run reschedules itself only while the press is active, the scope is current and the
        // last Backspace submit returned true.
        val repeats = object : Runnable {
            override fun run() {
                if (!active || scope == null || !scope.isCurrent()) return
                if (scope.submit(InputCommand.Backspace) && active && scope.isCurrent()) {
                    mainHandler.postDelayed(this, backspaceRepeatPlan.repeatIntervalMs)
                }
            }
        }

        fun cancelGesture() {
            val cancel = cancelCurrent ?: return
            scope?.endGesture(cancel)
            cancel()
        }

        button.setTag(R.id.keyboard_key_press_cleanup, Runnable { cancelGesture() })
        // A performClick deletes once, without starting a repeat.
        button.setOnClickListener {
            if (scope != null && scope.isCurrent()) {
                button.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                scope.submit(InputCommand.Backspace)
            }
        }
        // Every event is consumed, so the button's click listener does not also fire on a touch
        // release.
        button.setOnTouchListener { touchedView, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    cancelGesture()
                    if (scope != null && scope.isCurrent()) {
                        lateinit var cancel: () -> Unit
                        cancel = {
                            mainHandler.removeCallbacks(repeats)
                            if (cancelCurrent === cancel) cancelCurrent = null
                            active = false
                            touchedView.isPressed = false
                        }
                        if (scope.beginGesture(cancel)) {
                            cancelCurrent = cancel
                            active = true
                            touchedView.isPressed = true
                            touchedView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                            // Deletes once on press, then repeats while held.
                            if (scope.submit(InputCommand.Backspace) && active && scope.isCurrent()) {
                                mainHandler.postDelayed(repeats, backspaceRepeatPlan.firstRepeatDelayMs)
                            }
                        }
                    }
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> cancelGesture()
            }
            true
        }
    }

    /**
     * Creates a styled key button and binds its tap through bindTap to the current rendering
     * scope. Text size follows the label: "123" and "ABC" use 18sp, any single character 23sp, a
     * return title longer than two characters 15sp, and everything else 18sp. Accent keys use the
     * on-accent text colour and accent background.
     */
    private fun keyButton(
        label: String,
        utility: Boolean,
        accent: Boolean = false,
        iconRes: Int? = null,
        onDown: (View) -> (() -> Unit)? = { null },
        onTap: (KeyboardInputView.GestureScope) -> Unit,
    ): Button {
        return Button(context).apply {
            text = label
            contentDescription = label
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            textSize = when {
                label == "123" || label == "ABC" -> 18f
                label.length == 1 -> 23f
                label == currentReturnKeyTitle && label.length > 2 -> 15f
                else -> 18f
            }
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            setTextColor(if (accent) uiColors.ON_ACCENT else uiColors.KEYBOARD_INK)
            isAllCaps = false
            minHeight = 0
            minWidth = 0
            setPadding(0, 0, 0, 0)
            background = keyBackground(utility, accent)
            // Icons are tinted to match the text, except the two language icons, which keep their
            // own colours.
            if (iconRes != null) {
                val tintColor = if (
                    iconRes == R.drawable.ic_keyboard_language_chinese ||
                    iconRes == R.drawable.ic_keyboard_language_english
                ) {
                    null
                } else {
                    if (accent) uiColors.ON_ACCENT else uiColors.KEYBOARD_INK
                }
                setKeyboardIcon(this, iconRes, widthDp = 23, heightDp = 23, tintColor = tintColor)
            }
            elevation = dp(1).toFloat()
            bindTap(
                view = this,
                scope = renderingGestureScope,
                onDown = onDown,
                onDownFeedback = { it.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) },
                onClickFeedback = { it.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) },
                action = onTap,
            )
        }
    }

    /**
     * Every return button is reported through onReturnKeyButton after creation.
     */
    private fun returnKeyButton(): Button =
        keyButton(
            label = currentReturnKeyTitle,
            utility = false,
            accent = true,
        ) { it.submit(InputCommand.ReturnKey) }.also { onReturnKeyButton(it) }

    /**
     * A pressed-state shape is added before the default; a StateListDrawable uses the first
     * matching entry, and the empty state set matches any state, so reversing the order would
     * never show the pressed colour.
     */
    internal fun keyBackground(utility: Boolean, accent: Boolean = false): StateListDrawable {
        if (accent) {
            return StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_pressed), keyBackgroundShape(uiColors.ACCENT_PRESSED))
                addState(IntArray(0), keyBackgroundShape(uiColors.ACCENT))
            }
        }
        return StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_pressed),
                keyBackgroundShape(
                    if (utility) {
                        uiColors.UTILITY_KEY_PRESSED
                    } else {
                        uiColors.KEY_PRESSED
                    },
                ),
            )
            addState(
                IntArray(0),
                keyBackgroundShape(
                    if (utility) {
                        uiColors.UTILITY_KEY
                    } else {
                        uiColors.KEY
                    },
                ),
            )
        }
    }

    /**
     * Only the fill colour varies; every key shares the same corner radius.
     */
    private fun keyBackgroundShape(color: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(KeyboardTokens.KEY_RADIUS_DP).toFloat()
        }

    /**
     * Passes straight through to the setKeyboardIconSeam callback.
     */
    private fun setKeyboardIcon(
        view: TextView,
        iconRes: Int,
        widthDp: Int,
        heightDp: Int,
        tintColor: Int?,
    ) {
        setKeyboardIconSeam(view, iconRes, widthDp, heightDp, tintColor)
    }

    /**
     * Converts dp to px, rounding halves up; for example, 20 dp at density 2.625 is 52.5 + 0.5 =
     * 53 px, and 3.5 dp at density 2 is 7 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun dp(value: Float): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Keeps the RGB bits and replaces alpha with the value clamped to 0..255; for example, alpha
     * 128 sets the top byte to 0x80, and 300 is clamped to 255.
     */
    private fun colorWithAlpha(color: Int, alpha: Int): Int =
        color and 0x00FFFFFF or (alpha.coerceIn(0, 255) shl 24)

    /**
     * The rows returned from one render pass, in display order.
     */
    internal class KeyboardRowsRender(internal val rows: List<LinearLayout>)
    /**
     * The rail's scroll view and cell container, with the height every cell must use.
     */
    internal class SyllableRailViews(
        val scrollView: ScrollView,
        val cells: LinearLayout,
        val cellHeightPx: Int,
    )
    /**
     * Everything applyDeckGeometry needs to resize a published deck. appliedWidthPx is the last
     * width applied, starting at 0 so the first real width always applies.
     */
    private data class RenderedDeckBindings(
        val page: KeyboardPage,
        val symbolLanguage: KeyboardSymbolLanguage?,
        val scope: KeyboardInputView.GestureScope?,
        val rows: List<LinearLayout>,
        val cellsByRow: List<List<RenderedHitCell>>,
        val thirdRowCharacterSegment: LinearLayout,
        var appliedWidthPx: Int,
    )

    /**
     * id must match the geometry plan's cell id; host receives size and padding and endpoint is
     * the view that gets forwarded events.
     */
    private data class RenderedHitCell(
        val id: String,
        val host: FrameLayout,
        val endpoint: View,
    )

    /**
     * Views of the comma-period key that a refresh rewrites when the language changes.
     */
    private class RenderedCommaPeriodKey(
        val surface: FrameLayout,
        val periodLabel: TextView,
        val commaLabel: TextView,
        val popup: CommaPeriodPopupView,
    )

    private inner class RenderedLetterKey(
        val letter: Char,
        val button: Button,
    )

    /**
     * downX is in the touched view's pixel coordinates and anchors every offset measured during
     * the gesture; longPressed is set once the delay passes.
     */
    internal class CommaPeriodGesture(
        val downX: Float,
        var longPressed: Boolean = false,
    )

    /**
     * Draws a divider line between neighbouring rail cells after the children are drawn, so the
     * lines sit on top of cell content.
     */
    private inner class SyllableRailCells(context: Context) : LinearLayout(context) {
        private val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colorWithAlpha(this@KeyFaceViewController.uiColors.KEYBOARD_STROKE, 128)
            style = Paint.Style.FILL
        }
        private val dividerThicknessPx = dp(1).coerceAtLeast(1).toFloat()
        private val dividerInsetPx = dp(KeyboardTokens.T9_SYLLABLE_RAIL_DIVIDER_INSET_DP).toFloat()

        override fun dispatchDraw(canvas: Canvas) {
            super.dispatchDraw(canvas)
            val startX = dividerInsetPx
            val endX = width - dividerInsetPx
            // One divider per gap between cells, centred on each cell's bottom edge; five cells
            // get four dividers.
            for (index in 0 until childCount - 1) {
                val y = getChildAt(index).bottom.toFloat()
                canvas.drawRect(
                    startX,
                    y - dividerThicknessPx / 2f,
                    endX,
                    y + dividerThicknessPx / 2f,
                    dividerPaint,
                )
            }
        }
    }
}
