/*
 * Builds the emoji panel of a keyboard overlay and rebuilds it on every render. Each render adds
 * three parts to a container supplied by the caller: a search box, then a grid or search-state
 * message, then either a search keyboard or a bar with a tone tray, tabs and ABC/delete buttons.
 * Search state lives in a search controller created on first use, and its snapshot changes trigger
 * redraws. The query-editing keyboard state is kept here. Every handler captures the
 * FeatureHostContext of its render and rechecks featureHost.isCurrent before acting. onEnter,
 * renderInto and onExit must bracket rendering.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.AkUi
import ai.prileno.keyboard.app.AndroidEmojiPrefs
import ai.prileno.keyboard.app.R
import ai.prileno.keyboard.app.typing.CommandResult
import ai.prileno.keyboard.app.typing.FeatureHost
import ai.prileno.keyboard.app.typing.FeatureHostContext
import ai.prileno.keyboard.app.typing.HostAction
import ai.prileno.keyboard.core.emoji.EmojiCatalog
import ai.prileno.keyboard.core.emoji.EmojiCatalogSection
import ai.prileno.keyboard.core.emoji.EmojiEntry
import ai.prileno.keyboard.core.emoji.EmojiPanelSearchPhase
import ai.prileno.keyboard.core.emoji.EmojiPanelSearchSnapshot
import ai.prileno.keyboard.core.emoji.EmojiSearchKeyboardState
import ai.prileno.keyboard.core.emoji.EmojiSearchQueryEditor
import ai.prileno.keyboard.core.emoji.EmojiSearchQueryIntent
import ai.prileno.keyboard.core.emoji.EmojiSkinTone
import ai.prileno.keyboard.core.emoji.sequence

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.emoji2.text.EmojiCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The providers are called at each use, so the container, the catalog and the search controller
 * come from whatever each provider returns at that moment.
 */
internal class EmojiOverlayController(
    private val context: Context,
    private val overlayContainerProvider: () -> LinearLayout,
    private val renderOverlayContent: () -> Unit,
    private val setStatusText: (String) -> Unit,
    private val catalogProvider: () -> EmojiCatalog,
    private val featureHost: FeatureHost,
    private val exitToKeyboard: (FeatureHostContext) -> Unit,
    private val searchControllerProvider: () -> EmojiPanelSearchControlling,
) {
    /**
     * This is a getter, so the palette is read from AkUi again on every access rather than cached.
     */
    private val uiColors get() = AkUi.palette(context)
    /**
     * Converts dp to pixels and rounds to the nearest pixel: with density 2.75, dp(2) = (5.5 +
     * 0.5).toInt() = 6.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()
    /**
     * Each access calls the provider. renderInto only appends to the returned container and never
     * removes its existing children.
     */
    private val overlayContainer get() = overlayContainerProvider()
    /**
     * The delegate is kept separately so onExit can check isInitialized and avoid building a
     * controller just to call leave on it. NONE mode adds no locking, so creation must happen on
     * one thread.
     */
    private val searchControllerDelegate = lazy(LazyThreadSafetyMode.NONE) {
        // The listener is registered once, when the controller is created. It redraws only while
        // search is active and the last rendered context is still current, so snapshots arriving
        // after onExit or for an old session rebuild nothing.
        searchControllerProvider().also { controller ->
            controller.onSnapshotChange = { snapshot ->
                val hostContext = renderedHostContext
                if (snapshot.isActive && hostContext != null && featureHost.isCurrent(hostContext)) {
                    renderOverlayContent()
                }
            }
        }
    }
    private val searchController by searchControllerDelegate

    /**
     * Incremented once per accepted renderInto call and never reset; only this class can write it.
     */
    internal var renderCountForTest = 0
        private set

    /**
     * At most one of gridScroll and gridRecycler is set per render: search results use a
     * ScrollView and browsing uses a RecyclerView. scrollToSection tries the recycler first.
     */
    private var gridScroll: ScrollView? = null
    private var gridRecycler: RecyclerView? = null
    private var gridAdapter: EmojiGridAdapter? = null
    private var toneTray: LinearLayout? = null
    /**
     * Filled only by search-result headers, while tabButtons is filled by buildTabStrip; both hold
     * views of the latest render only.
     */
    private val sectionAnchors = mutableMapOf<String, View>()
    private val tabButtons = mutableMapOf<String, TextView>()
    /**
     * Reloaded from preferences on every render, and changed here only after a tone pick whose
     * commit was applied.
     */
    private var activeSkinTone: EmojiSkinTone = EmojiSkinTone.NONE
    /**
     * Reset to the first visible section on each render, so every redraw highlights the first tab
     * again.
     */
    private var activeSectionId: String? = null
    /**
     * Kept across renders because the keyboard view is rebuilt each time. It is reset on exit and
     * when the query is cleared.
     */
    private var keyboardState = EmojiSearchKeyboardState()
    /**
     * Null from onEnter or onExit until the next render. While null, the ForTest commit helpers
     * return false and the snapshot listener skips redraws.
     */
    private var renderedHostContext: FeatureHostContext? = null

    /**
     * Routes a tap to the action with the context captured at build time. Taps on views built for
     * a context that is no longer current are ignored.
     */
    private fun setEmojiInteractionClickListener(
        view: View,
        hostContext: FeatureHostContext,
        action: (FeatureHostContext) -> Unit,
    ) {
        view.setOnClickListener {
            if (featureHost.isCurrent(hostContext)) {
                action(hostContext)
            }
        }
    }

    /**
     * Calling enter here forces the search controller, and its snapshot listener, to be created.
     */
    internal fun onEnter() {
        renderedHostContext = null
        clearRenderedViewReferences()
        setStatusText("表情")
        searchController.enter()
    }

    /**
     * Resetting keyboardState makes the next entry start with a fresh search keyboard.
     */
    internal fun onExit() {
        renderedHostContext = null
        clearRenderedViewReferences()
        keyboardState = EmojiSearchKeyboardState()
        // A controller that was never created has nothing to leave.
        if (searchControllerDelegate.isInitialized()) {
            searchController.leave()
        }
    }

    /**
     * A new editor session is handled exactly like leaving the panel.
     */
    internal fun onEditorSessionRotated() {
        onExit()
    }

    /**
     * Precondition: the context must be for the Emoji overlay and still current, or require throws
     * IllegalArgumentException before anything is counted or drawn.
     */
    internal fun renderInto(hostContext: FeatureHostContext) {
        require(
            hostContext.surface.overlay == OverlaySurface.Emoji &&
                featureHost.isCurrent(hostContext),
        ) { "Emoji body rendered without the exact current host context" }
        renderCountForTest += 1
        renderedHostContext = hostContext
        // Old view references are dropped before building, so the maps and fields point only at
        // views from this render.
        clearRenderedViewReferences()
        activeSkinTone = AndroidEmojiPrefs.loadSkinTone(context)

        // The snapshot is read once and every part uses it, so the box, grid and bottom all
        // reflect the same search phase.
        val snapshot = searchController.snapshot
        val catalog = catalogProvider()
        // Inactive and browsing phases show the full catalog with recents from preferences, and
        // RESULTS shows the matches. Loading, empty and unavailable phases get no sections, and
        // buildGridView shows a message instead.
        val visibleSections = when (snapshot.phase) {
            EmojiPanelSearchPhase.INACTIVE,
            EmojiPanelSearchPhase.BROWSING,
            -> catalog.sections(AndroidEmojiPrefs.loadRecents(context))
            EmojiPanelSearchPhase.RESULTS ->
                catalog.searchSections(snapshot.matches)
            EmojiPanelSearchPhase.LOADING,
            EmojiPanelSearchPhase.EMPTY,
            EmojiPanelSearchPhase.UNAVAILABLE,
            -> emptyList()
        }
        // This is null when there are no sections, which leaves every tab unhighlighted.
        activeSectionId = visibleSections.firstOrNull()?.id

        overlayContainer.addView(
            buildSearchBox(snapshot, hostContext),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).also {
                it.topMargin = dp(2)
                it.bottomMargin = dp(4)
            },
        )
        // A height of 0 with weight 1 makes the grid take all the height left after the search box
        // and the bottom part.
        overlayContainer.addView(
            buildGridView(snapshot, visibleSections, hostContext),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f,
            ),
        )
        // A focused search replaces the bar cluster, so toneTray stays null and showToneTray
        // returns false for this render.
        if (snapshot.isFocused) {
            overlayContainer.addView(
                buildSearchKeyboard(snapshot, hostContext),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
        } else {
            overlayContainer.addView(
                buildBarCluster(visibleSections, hostContext),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
    }

    /**
     * The callbacks check the live controller snapshot rather than the rendered one, so a repeated
     * tap does not set a value that is already set.
     */
    private fun buildSearchBox(
        snapshot: EmojiPanelSearchSnapshot,
        hostContext: FeatureHostContext,
    ): EmojiSearchBoxView =
        EmojiSearchBoxView(
            context = context,
            palette = uiColors,
            query = snapshot.query,
            focused = snapshot.isFocused,
            onFocus = {
                if (
                    featureHost.isCurrent(hostContext) &&
                    !searchController.snapshot.isFocused
                ) {
                    // Focus changes go only through the controller; nothing here calls
                    // renderOverlayContent directly.
                    searchController.setFocused(true)
                }
            },
            onClear = {
                if (
                    featureHost.isCurrent(hostContext) &&
                    searchController.snapshot.query.isNotEmpty()
                ) {
                    // Keyboard state is reset before the controller assignments, so any redraw
                    // those assignments cause already sees the fresh state.
                    keyboardState = EmojiSearchKeyboardState()
                    searchController.setQuery("")
                    searchController.setFocused(false)
                }
            },
        )

    /**
     * onIntent passes along the snapshot this keyboard was built from, so edits apply to the query
     * that was on screen.
     */
    private fun buildSearchKeyboard(
        snapshot: EmojiPanelSearchSnapshot,
        hostContext: FeatureHostContext,
    ): EmojiSearchKeyboardView =
        EmojiSearchKeyboardView(
            context = context,
            palette = uiColors,
            state = keyboardState,
            onIntent = { intent ->
                if (featureHost.isCurrent(hostContext)) {
                    handleSearchIntent(intent, snapshot)
                }
            },
            nowMillis = { System.currentTimeMillis() },
            onDone = {
                if (
                    featureHost.isCurrent(hostContext) &&
                    searchController.snapshot.isFocused
                ) {
                    // This closes only the focus; the query and keyboardState are kept.
                    searchController.setFocused(false)
                }
            },
        )

    /**
     * The editor derives the new query and keyboard state from the intent, the rendered query and
     * the stored keyboardState.
     */
    private fun handleSearchIntent(
        intent: EmojiSearchQueryIntent,
        renderedSnapshot: EmojiPanelSearchSnapshot,
    ) {
        val result = EmojiSearchQueryEditor.apply(
            intent = intent,
            query = renderedSnapshot.query,
            state = keyboardState,
        )
        // The state is stored before either branch runs, so the redraw in either path shows it.
        keyboardState = result.state
        if (result.query == renderedSnapshot.query) {
            // Keyboard-state-only changes do not alter the controller snapshot, so
            // explicitly refresh the visible keyboard state.
            renderOverlayContent()
        } else {
            // A changed query goes to the controller, whose snapshot listener is the path back to
            // a redraw while search is active.
            searchController.setQuery(result.query)
        }
    }

    internal fun searchSnapshotForTest(): EmojiPanelSearchSnapshot =
        searchController.snapshot

    internal fun keyboardStateForTest(): EmojiSearchKeyboardState = keyboardState

    /**
     * Returns a centred message for the loading, empty and unavailable phases. RESULTS with no
     * sections also gets the empty message. Otherwise it builds the grid and records it in the
     * field that scrollToSection reads.
     */
    private fun buildGridView(
        snapshot: EmojiPanelSearchSnapshot,
        sections: List<EmojiCatalogSection>,
        hostContext: FeatureHostContext,
    ): View {
        when (snapshot.phase) {
            EmojiPanelSearchPhase.LOADING ->
                return searchStateView("正在搜索表情", "正在搜索表情")
            EmojiPanelSearchPhase.EMPTY ->
                return searchStateView(
                    "没有找到「${snapshot.query}」相关表情",
                    "无匹配表情",
                )
            EmojiPanelSearchPhase.UNAVAILABLE ->
                return searchStateView("表情搜索暂不可用", "表情搜索暂不可用")
            EmojiPanelSearchPhase.RESULTS ->
                if (sections.isEmpty()) {
                    return searchStateView(
                        "没有找到「${snapshot.query}」相关表情",
                        "无匹配表情",
                    )
                }
            // These phases fall through to a real grid.
            EmojiPanelSearchPhase.INACTIVE,
            EmojiPanelSearchPhase.BROWSING,
            -> Unit
        }

        if (snapshot.phase == EmojiPanelSearchPhase.RESULTS) {
            return buildSearchResultsScroll(sections, hostContext).also { gridScroll = it }
        }

        // RecyclerView recycles the emoji cells instead of keeping a view per emoji.
        return buildGridRecycler(sections, hostContext).also { gridRecycler = it }
    }

    /**
     * Flattens the sections into EmojiGridContent without an empty state. The adapter gets the raw
     * density float, not dp(), and is given callbacks for committing a tap and opening the tone
     * tray on long press.
     */
    private fun buildGridRecycler(
        sections: List<EmojiCatalogSection>,
        hostContext: FeatureHostContext,
    ): RecyclerView {
        val content = EmojiGridContent.make(sections, showEmptyState = false)
        val adapter = EmojiGridAdapter(
            content = content,
            palette = uiColors,
            glyphRenderer = ::renderableGlyph,
            initialSkinTone = activeSkinTone,
            onEmojiClick = { entry, tone ->
                if (featureHost.isCurrent(hostContext)) {
                    onCommit(entry, tone, hostContext)
                }
            },
            onEmojiLongClick = { entry -> showToneTray(entry, hostContext) },
            density = context.resources.displayMetrics.density,
        )
        // The grid has 8 columns, and the adapter's spanSize decides how many of them each
        // position spans.
        val layoutManager = GridLayoutManager(context, 8).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int = adapter.spanSize(position)
            }
        }
        // Kept so scrollToSection can read sectionPositions and onToneSelected can push a new tone
        // to the bound cells.
        gridAdapter = adapter
        return RecyclerView(context).apply {
            contentDescription = "表情网格"
            isVerticalScrollBarEnabled = true
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
            clipToPadding = false
            setPadding(dp(2), 0, dp(2), dp(8))
            // With no item animator, adapter updates such as a tone change redraw cells at once,
            // without change animations.
            itemAnimator = null
            // The RecyclerView's size comes from the weighted layout, not from the adapter's
            // contents.
            setHasFixedSize(true)
            this.layoutManager = layoutManager
            this.adapter = adapter
        }
    }

    /**
     * Builds plain views: a header per section followed by rows of 8 equal-weight cells. A short
     * last row is padded with blank Views so the cells keep their width: 11 entries become rows of
     * 8 and 3, and the second row gets 5 blanks.
     */
    private fun buildSearchResultsScroll(
        sections: List<EmojiCatalogSection>,
        hostContext: FeatureHostContext,
    ): ScrollView {
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(2), 0, dp(2), dp(8))
        }
        sections.forEach { section ->
            column.addView(
                searchResultSectionHeader(section.title).also {
                    // The header is recorded as the section's anchor; its top within the column is
                    // the scroll target in scrollToSection.
                    sectionAnchors[section.id] = it
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(24),
                ),
            )
            section.entries.chunked(8).forEach { rowEntries ->
                column.addView(
                    LinearLayout(column.context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        repeat(8) { index ->
                            val entry = rowEntries.getOrNull(index)
                            addView(
                                if (entry == null) View(context)
                                else searchResultCell(entry, hostContext),
                                LinearLayout.LayoutParams(
                                    0,
                                    dp(42),
                                    1f,
                                ),
                            )
                        }
                    },
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ),
                )
            }
        }
        return ScrollView(context).apply {
            isVerticalScrollBarEnabled = true
            addView(
                column,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
    }

    private fun searchResultSectionHeader(title: String): TextView =
        TextView(context).apply {
            text = title
            textSize = 12f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setTextColor(uiColors.KEYBOARD_MUTED)
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(dp(8), dp(4), dp(8), dp(2))
            includeFontPadding = false
        }

    private fun searchResultCell(
        entry: EmojiEntry,
        hostContext: FeatureHostContext,
    ): TextView {
        // The tone is captured at build time, so a tap commits the same variant the cell shows
        // even if activeSkinTone changes later.
        val renderedTone = activeSkinTone
        val committedSequence = entry.sequence(renderedTone)
        return TextView(context).apply {
            text = renderableGlyph(committedSequence)
            contentDescription = entry.name
            textSize = 24f
            gravity = android.view.Gravity.CENTER
            includeFontPadding = false
            isClickable = true
            background = null
            setOnClickListener {
                if (featureHost.isCurrent(hostContext)) {
                    onCommit(entry, renderedTone, hostContext)
                }
            }
            // Only entries with skinToneBase open the tray. showToneTray's Boolean tells Android
            // whether the long press was consumed.
            if (entry.skinToneBase) {
                isLongClickable = true
                setOnLongClickListener { showToneTray(entry, hostContext) }
            }
        }
    }

    /**
     * The text and the description are separate so the visible message can include the query while
     * accessibility gets a fixed label.
     */
    private fun searchStateView(text: String, description: String): TextView =
        TextView(context).apply {
            this.text = text
            textSize = 14f
            gravity = android.view.Gravity.CENTER
            setTextColor(uiColors.KEYBOARD_MUTED)
            contentDescription = description
        }

    /**
     * Returns submit's Boolean, or false for a stale context. The callback may run after the tap.
     * It records the recent and runs onApplied only when the result is Applied and the context is
     * still current at that time.
     */
    private fun onCommit(
        entry: EmojiEntry,
        tone: EmojiSkinTone,
        hostContext: FeatureHostContext,
        onApplied: () -> Unit = {},
    ): Boolean {
        if (!featureHost.isCurrent(hostContext)) return false
        return featureHost.submit(
            context = hostContext,
            action = HostAction.CommitText(entry.sequence(tone)),
        ) { result ->
            if (result is CommandResult.Applied && featureHost.isCurrent(hostContext)) {
                AndroidEmojiPrefs.recordRecent(context, entry.id)
                onApplied()
            }
        }
    }

    /**
     * Uses the last rendered context, and returns false if nothing has been rendered since onEnter
     * or onExit.
     */
    internal fun commitEntryForTest(
        entry: EmojiEntry,
        tone: EmojiSkinTone,
    ): Boolean = renderedHostContext?.let { onCommit(entry, tone, it) } ?: false

    internal fun commitToneForTest(
        entry: EmojiEntry,
        tone: EmojiSkinTone,
    ): Boolean = renderedHostContext?.let { onToneSelected(entry, tone, it) } ?: false

    /**
     * The divider uses coerceAtLeast so it never rounds to zero pixels: at density 0.4, dp(1) =
     * (0.4 + 0.5).toInt() = 0, which becomes 1. The tray starts GONE and takes no height until
     * shown.
     */
    private fun buildBarCluster(
        sections: List<EmojiCatalogSection>,
        hostContext: FeatureHostContext,
    ): LinearLayout {
        val tray = buildToneTrayContainer()
        // Stored so showToneTray can fill this particular tray.
        toneTray = tray
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(
                View(context).apply { setBackgroundColor(uiColors.KEYBOARD_STROKE) },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(1).coerceAtLeast(1),
                ),
            )
            addView(tray, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(TONE_TRAY_HEIGHT_DP)))
            addView(buildBottomBar(sections, hostContext), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(BOTTOM_BAR_HEIGHT_DP)))
        }
    }

    /**
     * The ABC and delete buttons have fixed widths, and the tab strip between them takes the
     * remaining width through weight 1.
     */
    private fun buildBottomBar(
        sections: List<EmojiCatalogSection>,
        hostContext: FeatureHostContext,
    ): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        addView(
            barTextButton("ABC", "切换字母键盘", hostContext) { exitToKeyboard(it) },
            LinearLayout.LayoutParams(dp(BAR_SIDE_BUTTON_WIDTH_DP), dp(BAR_BUTTON_HEIGHT_DP)).apply { marginStart = dp(2); marginEnd = dp(2) },
        )
        addView(
            buildTabStrip(sections, hostContext),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f),
        )
        addView(
            barIconButton(R.drawable.ic_keyboard_delete, "删除", hostContext) { deleteBackward(it) },
            LinearLayout.LayoutParams(dp(BAR_SIDE_BUTTON_WIDTH_DP), dp(BAR_BUTTON_HEIGHT_DP)).apply { marginStart = dp(2); marginEnd = dp(2) },
        )
        }

    private fun barTextButton(
        label: String,
        description: String,
        hostContext: FeatureHostContext,
        onClick: (FeatureHostContext) -> Unit,
    ): TextView =
        TextView(context).apply {
            text = label
            textSize = 15f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setTextColor(uiColors.KEYBOARD_INK)
            gravity = android.view.Gravity.CENTER
            contentDescription = description
            isClickable = true
            isFocusable = true
            background = roundedBackground(uiColors.KEYBOARD_CARD, 8)
            setEmojiInteractionClickListener(this, hostContext, onClick)
        }

    private fun barIconButton(
        iconRes: Int,
        description: String,
        hostContext: FeatureHostContext,
        onClick: (FeatureHostContext) -> Unit,
    ): View =
        ImageView(context).apply {
            // mutate() gives this ImageView its own drawable state, so tinting it does not tint
            // other users of the same resource.
            setImageDrawable(
                context.getDrawable(iconRes)?.mutate()?.apply { setTint(uiColors.KEYBOARD_INK) },
            )
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            val pad = dp(9)
            setPadding(pad, pad, pad, pad)
            contentDescription = description
            isClickable = true
            isFocusable = true
            background = roundedBackground(uiColors.KEYBOARD_CARD, 8)
            setEmojiInteractionClickListener(this, hostContext, onClick)
        }

    /**
     * Each tab is keyed by section id in tabButtons, so a duplicate id keeps only the last tab.
     * highlightTab runs after all tabs exist, marking the first section's tab.
     */
    private fun buildTabStrip(
        sections: List<EmojiCatalogSection>,
        hostContext: FeatureHostContext,
    ): HorizontalScrollView {
        val strip = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        sections.forEach { section ->
            val tab = TextView(strip.context).apply {
                text = renderableGlyph(tabGlyph(section.id))
                textSize = 17f
                gravity = android.view.Gravity.CENTER
                includeFontPadding = false
                contentDescription = section.title
                isClickable = true
                isFocusable = true
                setEmojiInteractionClickListener(this, hostContext) { clickedContext ->
                    scrollToSection(section.id, clickedContext)
                }
            }
            tabButtons[section.id] = tab
            strip.addView(
                tab,
                LinearLayout.LayoutParams(dp(TAB_WIDTH_DP), dp(TAB_HEIGHT_DP)).apply {
                    marginStart = dp(1); marginEnd = dp(1)
                },
            )
        }
        highlightTab(activeSectionId)
        return HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            // WRAP_CONTENT width lets the strip grow wider than the bar and scroll sideways.
            addView(
                strip,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                ),
            )
        }
    }

    /**
     * In browse mode the adapter's flat position is scrolled to the top with offset 0. In search
     * results the view smooth-scrolls to the header's top. If neither lookup succeeds, only the
     * highlight changes.
     */
    private fun scrollToSection(sectionId: String, hostContext: FeatureHostContext) {
        if (!featureHost.isCurrent(hostContext)) return
        activeSectionId = sectionId
        highlightTab(sectionId)
        val recycler = gridRecycler
        val flatIndex = gridAdapter?.sectionPositions?.get(sectionId)
        val manager = recycler?.layoutManager as? GridLayoutManager
        if (recycler != null && flatIndex != null && manager != null) {
            manager.scrollToPositionWithOffset(flatIndex, 0)
            return
        }
        sectionAnchors[sectionId]?.let { anchor ->
            gridScroll?.smoothScrollTo(0, anchor.top)
        }
    }

    /**
     * A null or unknown id leaves every tab at alpha 0.5 with no background.
     */
    private fun highlightTab(sectionId: String?) {
        tabButtons.forEach { (id, tab) ->
            val on = id == sectionId
            tab.background = if (on) roundedBackground(uiColors.KEYBOARD_CARD, 8) else null
            tab.alpha = if (on) 1f else 0.5f
        }
    }

    /**
     * Unknown section ids get a plain bullet.
     */
    private fun tabGlyph(sectionId: String): String = when (sectionId) {
        "recent" -> "🕐"
        "search" -> "🔍"
        "smileys_people" -> "😀"
        "animals_nature" -> "🐻"
        "food_drink" -> "🍔"
        "activities" -> "⚽"
        "travel_places" -> "\u2708\uFE0F"
        "objects" -> "💡"
        "symbols" -> "\u2764\uFE0F"
        "flags" -> "🚩"
        else -> "•"
    }

    /**
     * The tray starts GONE, so it adds no height to the bar cluster until showToneTray fills it.
     */
    private fun buildToneTrayContainer(): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setBackgroundColor(uiColors.KEYBOARD_BG)
            setPadding(dp(6), 0, dp(6), 0)
            visibility = View.GONE
        }

    /**
     * Rebuilds the tray on each call: one cell per EmojiSkinTone.tones showing the entry in that
     * tone, plus a close button. Returns false for a stale context or when this render has no
     * tray.
     */
    private fun showToneTray(
        entry: EmojiEntry,
        hostContext: FeatureHostContext,
    ): Boolean {
        if (!featureHost.isCurrent(hostContext)) return false
        val tray = toneTray ?: return false
        tray.removeAllViews()
        EmojiSkinTone.tones.forEach { tone ->
            val cell = TextView(context).apply {
                text = renderableGlyph(entry.sequence(tone))
                textSize = 24f
                gravity = android.view.Gravity.CENTER
                includeFontPadding = false
                contentDescription = "${entry.name}·${tone.rawValue}"
                isClickable = true
                setOnClickListener {
                    if (featureHost.isCurrent(hostContext)) {
                        onToneSelected(entry, tone, hostContext)
                    }
                }
            }
            // Equal weights split the width among the tone cells, and the close button keeps a
            // fixed 40dp.
            tray.addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        tray.addView(
            ImageView(context).apply {
                setImageResource(R.drawable.ic_keyboard_close)
                setColorFilter(uiColors.KEYBOARD_MUTED)
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                setPadding(dp(11), dp(11), dp(11), dp(11))
                contentDescription = "关闭肤色选择"
                isClickable = true
                setOnClickListener {
                    if (featureHost.isCurrent(hostContext)) {
                        hideToneTray(hostContext)
                    }
                }
            },
            LinearLayout.LayoutParams(dp(40), LinearLayout.LayoutParams.MATCH_PARENT),
        )
        tray.visibility = View.VISIBLE
        return true
    }

    /**
     * The tone is remembered, saved, pushed to the grid and the tray hidden only if the commit is
     * applied. A rejected commit leaves all of these unchanged.
     */
    private fun onToneSelected(
        entry: EmojiEntry,
        tone: EmojiSkinTone,
        hostContext: FeatureHostContext,
    ): Boolean =
        onCommit(entry, tone, hostContext) {
            activeSkinTone = tone
            AndroidEmojiPrefs.saveSkinTone(context, tone)
            gridAdapter?.updateSkinTone(tone)
            hideToneTray(hostContext)
        }

    /**
     * The empty callback ignores the outcome; only submit's Boolean is returned.
     */
    private fun deleteBackward(hostContext: FeatureHostContext): Boolean {
        if (!featureHost.isCurrent(hostContext)) return false
        return featureHost.submit(
            context = hostContext,
            action = HostAction.DeleteBackwardGrapheme(),
        ) { }
    }

    /**
     * Clearing the cells also drops their listeners, which hold the captured context.
     */
    private fun hideToneTray(hostContext: FeatureHostContext) {
        if (!featureHost.isCurrent(hostContext)) return
        toneTray?.run {
            visibility = View.GONE
            removeAllViews()
        }
    }

    /**
     * stopScroll halts any fling on the outgoing RecyclerView before it is dropped. The views stay
     * in the container; only this class's references are cleared.
     */
    private fun clearRenderedViewReferences() {
        gridRecycler?.stopScroll()
        gridRecycler = null
        gridAdapter = null
        gridScroll = null
        toneTray = null
        sectionAnchors.clear()
        tabButtons.clear()
    }

    private fun roundedBackground(color: Int, radiusDp: Int) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radiusDp).toFloat()
        }

    /**
     * Without a configured EmojiCompat the raw sequence is shown. A null result from process also
     * falls back to the raw sequence.
     */
    private fun renderableGlyph(sequence: String): CharSequence {
        if (!EmojiCompat.isConfigured()) return sequence
        // Fall back to the raw sequence if EmojiCompat fails to process it.
        return runCatching { EmojiCompat.get().process(sequence) ?: sequence }
            .getOrDefault(sequence)
    }

    /**
     * These names match the literal sizes and descriptions written inline above.
     */
    private companion object {
        const val BAR_BUTTON_HEIGHT_DP = 38
        const val BAR_SIDE_BUTTON_WIDTH_DP = 52
        const val BOTTOM_BAR_HEIGHT_DP = 46
        const val SEARCH_EMPTY_DESCRIPTION = "无匹配表情"
        const val SEARCH_LOADING_DESCRIPTION = "正在搜索表情"
        const val SEARCH_UNAVAILABLE_DESCRIPTION = "表情搜索暂不可用"
        const val TAB_HEIGHT_DP = 34
        const val TAB_WIDTH_DP = 38
        const val TONE_TRAY_HEIGHT_DP = 46
    }
}
