/*
 * Builds and drives the keyboard's membership overlay: it turns the current
 * `KeyboardMembershipOverlayState` into a tree of Android views, and routes taps to plan
 * selection, refresh retries, app-update launch or a purchase handoff. All behaviour hangs off the
 * single `membershipOverlayState` field, which is only ever replaced whole through
 * `KeyboardMembershipOverlayPlan` transitions and then redrawn through `renderOverlayContent`.
 * Opening the overlay takes two steps: `prepareMembershipOverlayOpen` computes the next state, and
 * `applyPreparedMembershipOverlayOpen` commits it only if nothing changed in between. Membership
 * data is read as a publication under `AndroidMembershipPersistence.lock` and checked against the
 * current authority. Every click and handoff first checks that the `FeatureHostContext` it was
 * built with is still current.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.AkUi
import ai.prileno.keyboard.app.AlipayPurchaseProxyActivity
import ai.prileno.keyboard.app.AndroidKeyboardSettingsIntentPlan
import ai.prileno.keyboard.app.AndroidMembershipAuthorityScope
import ai.prileno.keyboard.app.AndroidMembershipPersistence
import ai.prileno.keyboard.app.AndroidMembershipProduct
import ai.prileno.keyboard.app.AndroidMembershipSnapshot
import ai.prileno.keyboard.app.hasSameCommerceFingerprint
import ai.prileno.keyboard.app.KeyboardMembershipLoadFailure
import ai.prileno.keyboard.app.KeyboardMembershipLoadState
import ai.prileno.keyboard.app.KeyboardMembershipOverlayPlan
import ai.prileno.keyboard.app.KeyboardMembershipOverlayPresentation
import ai.prileno.keyboard.app.KeyboardMembershipOverlayState
import ai.prileno.keyboard.app.KeyboardMembershipPlanOption
import ai.prileno.keyboard.app.KeyboardMembershipPrimaryAction
import ai.prileno.keyboard.app.KeyboardMembershipPublication
import ai.prileno.keyboard.app.KeyboardMembershipSource
import ai.prileno.keyboard.app.MainActivity
import ai.prileno.keyboard.app.typing.FeatureHost
import ai.prileno.keyboard.app.typing.FeatureHostContext

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Owns no data source of its own: every host action (redraw, leaving to typing mode, launching
 * activities) and every membership read goes through the constructor callbacks, so behaviour under
 * failure depends on how the `safely*` wrappers below treat exceptions from them.
 */
internal class MembershipOverlayController(
    private val context: Context,
    private val featureHost: FeatureHost,
    private val overlayContainerProvider: () -> LinearLayout,
    private val renderOverlayContent: () -> Unit,
    private val exitToTypingMode: () -> Unit,
    private val launchPurchaseActivity: (Intent) -> Unit,
    private val currentMembershipAuthority: () -> AndroidMembershipAuthorityScope?,
    private val readMembershipSnapshotForAuthority: (AndroidMembershipAuthorityScope) -> AndroidMembershipSnapshot?,
    private val isMembershipPublicationCurrent: (AndroidMembershipSnapshot) -> Boolean,
    private val launchAppUpdate: (Intent) -> Unit,
    private val beginMembershipRefresh: () -> Unit,
    private val mayRenderMembershipRefresh: () -> Boolean,
) {
    /**
     * Treated as immutable: each transition assigns a new instance, and
     * `applyPreparedMembershipOverlayOpen` relies on reference identity with this field to detect
     * that the state moved on after a prepare.
     */
    private var membershipOverlayState = KeyboardMembershipOverlayState()
    /**
     * Identity token stamped into each prepared open, so a `PreparedMembershipOverlayOpen` made by
     * a different controller instance is rejected by reference comparison.
     */
    private val membershipOpenPreparationOwner = Any()
    /**
     * Re-read on every access, so each render picks up the palette for the context's current light
     * or dark mode instead of keeping the one seen at construction.
     */
    private val uiColors get() = AkUi.palette(context)
    /**
     * Resolved through the provider on each use, so views are always added to whichever container
     * the host supplies at render time.
     */
    private val overlayContainer get() = overlayContainerProvider()

    /**
     * Result of the first open step; carries the state it was computed from so the second step can
     * refuse to apply it if `membershipOverlayState` was replaced in the meantime.
     */
    class PreparedMembershipOverlayOpen internal constructor(
        internal val owner: Any,
        internal val expectedState: KeyboardMembershipOverlayState,
        internal val nextState: KeyboardMembershipOverlayState,
    )

    /**
     * Data needed to open the main app on the membership screen: the normalized source string and
     * the plan ID to preselect.
     */
    private data class MembershipHandoff(val source: String, val selectedPlanId: String)

    /**
     * Converts dp to pixels, rounding half up; e.g. value 4 at density 2.625 gives 10.5 + 0.5 =
     * 11.0, so 11 px.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Builds a fresh panel from the current state and appends it to the overlay container; throws
     * `IllegalArgumentException` if the surface is not the membership overlay or the host context
     * is stale.
     */
    internal fun renderInto(hostContext: FeatureHostContext) {
        require(hostContext.surface.overlay == OverlaySurface.Membership && featureHost.isCurrent(hostContext)) {
            "Membership rendered with a stale interaction capability"
        }
        // Zero height with weight 1 makes the panel take all vertical space left in the container.
        overlayContainer.addView(
            membershipOverlayPanel(hostContext),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
        )
    }

    private fun membershipOverlayPanel(hostContext: FeatureHostContext): LinearLayout =
        LinearLayout(context).apply {
            // The state is captured once here, so click handlers built below act on the
            // publication that was rendered, even if the field changes before the tap.
            val state = membershipOverlayState
            val view = KeyboardMembershipOverlayPlan.presentation(state)
            val handoff = MembershipHandoff(
                source = AndroidKeyboardSettingsIntentPlan.normalizedMembershipSource(state.intentSource),
                selectedPlanId = view.selectedPlanId,
            )
            // Null both when no option matches and when more than one does; in either case no hero
            // card is shown for a selection.
            val selected = view.options.singleOrNull { it.id == view.selectedPlanId }
            val selectedProduct = selected?.product
            orientation = LinearLayout.VERTICAL
            setPadding(dp(4), dp(2), dp(4), dp(4))
            background = null

            // Header row: title on the left, subtitle filling the remaining width.
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.BOTTOM or Gravity.START
                    addView(
                        TextView(context).apply {
                            text = view.title
                            textSize = 14f
                            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                            setTextColor(uiColors.KEYBOARD_INK)
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                            isSingleLine = true
                            includeFontPadding = false
                        },
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        ),
                    )
                    addView(
                        TextView(context).apply {
                            text = view.subtitle
                            textSize = 11f
                            typeface = Typeface.create(Typeface.DEFAULT, 500, false)
                            setTextColor(uiColors.KEYBOARD_MUTED)
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                            isSingleLine = true
                            includeFontPadding = false
                        },
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                            leftMargin = dp(6)
                        },
                    )
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(18)),
            )
            // Hero card for a resolved selection; otherwise a status card only while skeleton
            // titles exist (loading or failure); with neither, no card is added at all.
            if (selected != null) {
                addView(
                    membershipOverlayHeroCard(selected, view),
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(90)).apply {
                        topMargin = dp(6)
                    },
                )
            } else if (view.skeletonPlanTitles.isNotEmpty()) {
                addView(
                    membershipOverlayStatusCard(view, hostContext),
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(90)).apply {
                        topMargin = dp(6)
                    },
                )
            }
            // Real plan cards when options exist; otherwise greyed placeholder cards from the
            // skeleton titles; with neither, this row is omitted.
            if (view.options.isNotEmpty()) {
                addView(
                    membershipOverlayPlanRow(view, hostContext),
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)).apply {
                        topMargin = dp(8)
                    },
                )
            } else if (view.skeletonPlanTitles.isNotEmpty()) {
                addView(
                    membershipOverlaySkeletonRow(view),
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)).apply {
                        topMargin = dp(8)
                    },
                )
            }
            // Weighted spacer that absorbs leftover height so the primary button always sits at
            // the bottom of the panel.
            addView(
                View(context),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
            )
            addView(
                TextView(context).apply {
                    text = view.primaryActionTitle
                    contentDescription = view.primaryActionTitle
                    textSize = 16f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    setTextColor(uiColors.ON_DARK)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    isSingleLine = true
                    includeFontPadding = false
                    background = membershipOverlayPrimaryBackground()
                    // A disabled action is dimmed to 56% opacity, gets no click listener, and
                    // cannot take clicks or focus.
                    isEnabled = view.primaryActionEnabled
                    alpha = if (isEnabled) 1f else 0.56f
                    isClickable = isEnabled
                    isFocusable = isEnabled
                    if (isEnabled) {
                        setMembershipInteractionClickListener(hostContext) {
                            // Purchase and OpenApp share one path; whether a purchase proxy or the
                            // main app opens is decided later from the rendered publication and
                            // product; any other action value does nothing.
                            when (view.primaryAction) {
                                KeyboardMembershipPrimaryAction.Purchase,
                                KeyboardMembershipPrimaryAction.OpenApp ->
                                    openMembershipHandoff(hostContext, handoff, state.publication, selectedProduct)
                                KeyboardMembershipPrimaryAction.OpenAppUpdate ->
                                    openMembershipUpdate(hostContext)
                                KeyboardMembershipPrimaryAction.RetryRefresh ->
                                    retryMembershipRefresh(hostContext)
                                else -> Unit
                            }
                        }
                    }
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)).apply {
                    topMargin = dp(8)
                },
            )
        }

    /**
     * Large card for the selected plan: title row with optional badge, price row with optional
     * struck-out original price, then one line of either status text or benefits.
     */
    private fun membershipOverlayHeroCard(
        plan: KeyboardMembershipPlanOption,
        state: KeyboardMembershipOverlayPresentation,
    ): LinearLayout = LinearLayout(context).apply {
        val statusText = state.statusText
        orientation = LinearLayout.VERTICAL
        // Spoken summary joins hero title, price and availability with a full-width comma so
        // screen readers announce them as one item.
        contentDescription = "${plan.heroTitle}，${plan.displayPrice}，${plan.availabilityLabel}"
        // Top and bottom padding shrink from 10 dp to 6 and 4 dp when status text is present,
        // making room for the taller two-line status line in the fixed 90 dp card.
        setPadding(dp(14), if (statusText == null) dp(10) else dp(6), dp(14), if (statusText == null) dp(10) else dp(4))
        background = membershipOverlayHeroBackground()

        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    TextView(context).apply {
                        text = plan.heroTitle
                        textSize = 15f
                        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                        setTextColor(uiColors.KEYBOARD_INK)
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                        isSingleLine = true
                        includeFontPadding = false
                    },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                )
                // Weighted 1 dp spacer pushes the badge to the right edge of the title row.
                addView(
                    View(context),
                    LinearLayout.LayoutParams(0, dp(1), 1f),
                )
                // The badge is optional; `membershipOverlayHeroBadge` returns null when there is
                // nothing to show.
                membershipOverlayHeroBadge(plan)?.let {
                    addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(18)))
                }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(20)),
        )
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    TextView(context).apply {
                        text = plan.displayPrice
                        textSize = 24f
                        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                        setTextColor(uiColors.KEYBOARD_INK)
                        maxLines = 1
                        isSingleLine = true
                        includeFontPadding = false
                    },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                )
                plan.originalPriceLabel?.let {
                    addView(
                        TextView(context).apply {
                            text = it
                            textSize = 12f
                            setTextColor(uiColors.KEYBOARD_MUTED)
                            // ORs in the strike-through flag while keeping the paint flags already
                            // set on the view.
                            paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                            maxLines = 1
                            isSingleLine = true
                            includeFontPadding = false
                        },
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            leftMargin = dp(7)
                        },
                    )
                }
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(30),
            ).apply {
                topMargin = dp(2)
            },
        )
        addView(
            TextView(context).apply {
                // Status text takes priority over the benefits line; with status text the line
                // allows two smaller lines in a 26 dp slot instead of one line in 16 dp.
                text = statusText ?: state.benefitsLine
                textSize = if (statusText == null) 11f else 10f
                setTextColor(uiColors.KEYBOARD_MUTED)
                maxLines = if (statusText == null) 1 else 2
                ellipsize = TextUtils.TruncateAt.END
                isSingleLine = statusText == null
                includeFontPadding = false
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                if (statusText == null) dp(16) else dp(26),
            ).apply {
                topMargin = dp(2)
            },
        )
    }

    /**
     * Card shown instead of the hero when no plan is selected but skeleton titles exist; holds
     * optional status text with an optional spinner, plus an optional secondary button.
     */
    private fun membershipOverlayStatusCard(
        state: KeyboardMembershipOverlayPresentation,
        hostContext: FeatureHostContext,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(14), dp(10), dp(14), dp(10))
        background = membershipOverlayHeroBackground()
        // With no status text the status row is left out entirely, so the card may hold only the
        // secondary button or nothing.
        state.statusText?.let { statusText ->
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    if (state.showsActivityIndicator) {
                        addView(
                            ProgressBar(context, null, android.R.attr.progressBarStyleSmall).apply {
                                isIndeterminate = true
                            },
                            LinearLayout.LayoutParams(dp(18), dp(18)).apply {
                                rightMargin = dp(7)
                            },
                        )
                    }
                    addView(
                        TextView(context).apply {
                            text = statusText
                            contentDescription = statusText
                            textSize = 12f
                            setTextColor(uiColors.KEYBOARD_MUTED)
                            gravity = Gravity.CENTER_VERTICAL
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                            isSingleLine = true
                            includeFontPadding = false
                        },
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                    )
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(20)),
            )
        }
        // The secondary button passes null publication and product, so `openMembershipHandoff`
        // always falls back to the main app intent; the source is read from
        // `membershipOverlayState` at click time, not from the rendered state.
        state.secondaryActionTitle?.let { buttonTitle ->
            addView(
                TextView(context).apply {
                    text = buttonTitle
                    contentDescription = buttonTitle
                    textSize = 12f
                    setTextColor(uiColors.KEYBOARD_MUTED)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    isSingleLine = true
                    includeFontPadding = false
                    isClickable = true
                    isFocusable = true
                    setMembershipInteractionClickListener(hostContext) {
                        openMembershipHandoff(
                            hostContext,
                            MembershipHandoff(
                                source = AndroidKeyboardSettingsIntentPlan.normalizedMembershipSource(
                                    membershipOverlayState.intentSource,
                                ),
                                selectedPlanId = state.selectedPlanId,
                            ),
                            renderedPublication = null,
                            renderedProduct = null,
                        )
                    }
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(24),
                ).apply {
                    topMargin = dp(6)
                },
            )
        }
    }

    /**
     * Placeholder plan row: one half-transparent, unselected, non-clickable card per skeleton
     * title, sharing the width equally.
     */
    private fun membershipOverlaySkeletonRow(
        state: KeyboardMembershipOverlayPresentation,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        state.skeletonPlanTitles.forEachIndexed { index, title ->
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    setPadding(dp(4), dp(5), dp(4), dp(5))
                    background = membershipOverlayPlanBackground(selected = false)
                    alpha = 0.5f
                    addView(
                        TextView(context).apply {
                            text = title
                            textSize = 12f
                            typeface = Typeface.create(Typeface.DEFAULT, 500, false)
                            setTextColor(uiColors.KEYBOARD_MUTED)
                            gravity = Gravity.CENTER
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                            isSingleLine = true
                            includeFontPadding = false
                        },
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(15)),
                    )
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                    // Gap of 6 dp after every card except the last, so the row ends flush with the
                    // panel edge.
                    rightMargin = if (index == state.skeletonPlanTitles.lastIndex) 0 else dp(6)
                },
            )
        }
    }

    /**
     * Decides the badge from the availability label: when the label equals the fixed purchasable
     * literal, the badge shows the savings ribbon, and with no ribbon there is no badge; for any
     * other label the badge shows that label itself with the alternative styling.
     */
    private fun membershipOverlayHeroBadge(plan: KeyboardMembershipPlanOption): TextView? {
        val routeTitle = plan.availabilityLabel
        val isAvailable = routeTitle == "可购买"
        // The elvis `return null` exits the whole function, so an available plan without a savings
        // ribbon gets no badge at all.
        val badgeTitle = if (isAvailable) plan.savingsRibbon ?: return null else routeTitle
        return TextView(context).apply {
            text = badgeTitle
            textSize = 10f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(dp(7), 0, dp(7), 0)
            if (isAvailable) {
                setTextColor(uiColors.ON_DARK)
                background = membershipOverlayBadgeBackground(0xFFFA5D99.toInt())
            } else {
                // Dark mode uses the palette's danger colour for the text; light mode uses a fixed
                // colour.
                setTextColor(if (uiColors.isDark) uiColors.DANGER else 0xFFFF4D97.toInt())
                background = membershipOverlayBadgeBackground(0x1AFF4D97)
            }
        }
    }

    /**
     * Real plan row: one equally weighted card per option, in the option list's order, with 6 dp
     * gaps between them.
     */
    private fun membershipOverlayPlanRow(
        state: KeyboardMembershipOverlayPresentation,
        hostContext: FeatureHostContext,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        state.options.forEachIndexed { index, plan ->
            addView(
                membershipOverlayPlanCard(plan, state, hostContext),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                    rightMargin = if (index == state.options.lastIndex) 0 else dp(6)
                },
            )
        }
    }

    /**
     * A tappable plan card; the selected card gets a 2 dp border and coloured price, and cards
     * whose availability label is not the purchasable literal are drawn at 55% opacity but stay
     * clickable.
     */
    private fun membershipOverlayPlanCard(
        plan: KeyboardMembershipPlanOption,
        state: KeyboardMembershipOverlayPresentation,
        hostContext: FeatureHostContext,
    ): LinearLayout = LinearLayout(context).apply {
        val selected = state.selectedPlanId == plan.id
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        contentDescription = plan.title
        setPadding(dp(4), dp(5), dp(4), dp(5))
        background = membershipOverlayPlanBackground(selected)
        alpha = if (plan.availabilityLabel == "可购买") 1f else 0.55f
        isClickable = true
        isFocusable = true
        // Selecting a plan replaces the whole state through `selectPlan` and asks the host to
        // redraw; the overlay is rebuilt from scratch instead of restyling cards in place.
        setMembershipInteractionClickListener(hostContext) {
            membershipOverlayState = KeyboardMembershipOverlayPlan.selectPlan(
                membershipOverlayState,
                plan.id,
            )
            renderOverlayContent()
        }
        addView(
            TextView(context).apply {
                text = plan.title
                // Spoken text adds the availability label and a selected or unselected marker to
                // the title, since the visual border alone is not announced.
                contentDescription = "${plan.title}，${plan.availabilityLabel}，${if (selected) "已选择" else "未选择"}"
                textSize = 12f
                typeface = Typeface.create(Typeface.DEFAULT, 500, false)
                setTextColor(uiColors.KEYBOARD_MUTED)
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                isSingleLine = true
                includeFontPadding = false
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(15)),
        )
        addView(
            TextView(context).apply {
                text = plan.displayPrice
                textSize = 14f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                setTextColor(if (selected) 0xFF7C74FF.toInt() else uiColors.KEYBOARD_INK)
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                isSingleLine = true
                includeFontPadding = false
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(17)).apply {
                topMargin = dp(1)
            },
        )
    }

    /**
     * First open step: reads the current state and a fresh publication, then computes the next
     * state without touching `membershipOverlayState`; nothing happens until the result goes to
     * `applyPreparedMembershipOverlayOpen`.
     */
    internal fun prepareMembershipOverlayOpen(
        source: KeyboardMembershipSource,
        selectedPlanId: String? = null,
    ): PreparedMembershipOverlayOpen {
        val expectedState = membershipOverlayState
        val publication = captureCurrentPublication()
        return PreparedMembershipOverlayOpen(
            owner = membershipOpenPreparationOwner,
            expectedState = expectedState,
            nextState = KeyboardMembershipOverlayPlan.open(
                current = expectedState,
                source = source,
                selectedPlanId = selectedPlanId,
                publication = publication,
            ),
        )
    }

    /**
     * Commits a prepared open only if this controller made it and the state is still the exact
     * instance it was computed from; returns false otherwise, e.g. after a plan tap or session
     * rotation since the prepare.
     */
    internal fun applyPreparedMembershipOverlayOpen(
        prepared: PreparedMembershipOverlayOpen,
    ): Boolean {
        if (
            prepared.owner !== membershipOpenPreparationOwner ||
            membershipOverlayState !== prepared.expectedState
        ) return false
        membershipOverlayState = prepared.nextState
        // When the open left the state in Loading (presumably because no usable publication was
        // captured), a host refresh is started; `settleMembershipRefresh` later ends it.
        if (membershipOverlayState.loadState is KeyboardMembershipLoadState.Loading) {
            beginMembershipRefresh()
        }
        return true
    }

    /**
     * Checks whether a fresh publication would yield any plan options, by presenting a copy of the
     * state; `membershipOverlayState` itself is not changed.
     */
    internal fun membershipPricesAreAvailable(): Boolean =
        KeyboardMembershipOverlayPlan.presentation(
            membershipOverlayState.copy(publication = captureCurrentPublication()),
        ).options.isNotEmpty()

    /**
     * Drops all overlay state, including selection and load progress; any prepared open made
     * before this no longer matches and will be refused.
     */
    internal fun onEditorSessionRotated() {
        membershipOverlayState = KeyboardMembershipOverlayState()
    }

    /**
     * Ends a refresh with a recaptured publication; does nothing unless the state is Loading, so
     * repeated or late calls after the state has moved on are ignored.
     */
    internal fun settleMembershipRefresh(
        failureIfStillMissing: KeyboardMembershipLoadFailure,
    ) {
        if (membershipOverlayState.loadState !is KeyboardMembershipLoadState.Loading) return
        membershipOverlayState = KeyboardMembershipOverlayPlan.finishRefresh(
            current = membershipOverlayState,
            recapturedPublication = captureCurrentPublication(),
            failureIfStillMissing = failureIfStillMissing,
        )
        // The state is updated even when rendering is not allowed, so the next render shows the
        // settled result.
        if (safelyMayRenderRefresh()) {
            renderOverlayContent()
        }
    }

    /**
     * Restarts loading unless the host context is stale or a refresh is already running, so
     * repeated taps cannot start overlapping refreshes.
     */
    private fun retryMembershipRefresh(hostContext: FeatureHostContext) {
        if (
            !featureHost.isCurrent(hostContext) ||
            membershipOverlayState.loadState is KeyboardMembershipLoadState.Loading
        ) return
        membershipOverlayState = KeyboardMembershipOverlayPlan.beginRefresh(
            membershipOverlayState,
        )
        // Redraws before starting the refresh so the Loading presentation is on screen first; this
        // state is also what lets `settleMembershipRefresh` proceed.
        renderOverlayContent()
        beginMembershipRefresh()
    }

    /**
     * A throwing render check counts as "may not render".
     */
    private fun safelyMayRenderRefresh(): Boolean =
        runCatching { mayRenderMembershipRefresh() }.getOrDefault(false)

    /**
     * Builds a publication only when authority and snapshot agree under the persistence lock; the
     * authority is read before and after the snapshot, so a change of authority during the read
     * yields null instead of mixed data.
     */
    private fun captureCurrentPublication(): KeyboardMembershipPublication? {
        synchronized(AndroidMembershipPersistence.lock) {
            val scope = safelyCurrentAuthority() ?: return null
            val snapshot = safelyReadSnapshot(scope) ?: return null
            if (
                snapshot.authorityScope != scope ||
                safelyCurrentAuthority() != scope ||
                !safelyIsCurrentPublication(snapshot)
            ) {
                return null
            }
            // The scope and product list are copied so the publication held in overlay state does
            // not share them with the snapshot.
            return KeyboardMembershipPublication(
                authorityScope = scope.copy(),
                displaySnapshotID = snapshot.displaySnapshotID,
                products = snapshot.products.toList(),
                hasAnyAutoRenewingSubscription = snapshot.hasAnyAutoRenewingSubscription,
                dailyFreeAllowanceAvailable = snapshot.dailyFreeAllowanceAvailable,
            )
        }
    }

    /**
     * Chooses between the purchase proxy and the main app: the proxy is used only when a rendered
     * publication and product exist and the product still passes `currentProductIfEligible`;
     * otherwise the main app opens on the membership screen with the handoff source and plan.
     */
    private fun openMembershipHandoff(
        hostContext: FeatureHostContext,
        handoff: MembershipHandoff,
        renderedPublication: KeyboardMembershipPublication?,
        renderedProduct: AndroidMembershipProduct?,
    ) {
        // Staleness is checked again after each step that calls out to host callbacks, since any
        // of them may make this host context stale; a stale context stops the handoff before
        // anything launches.
        if (!featureHost.isCurrent(hostContext)) return
        val product =
            if (renderedPublication == null || renderedProduct == null) null
            else currentProductIfEligible(renderedPublication, renderedProduct)
        if (!featureHost.isCurrent(hostContext)) return
        val intent =
            if (renderedPublication != null && renderedProduct != null && product != null) {
                AlipayPurchaseProxyActivity.intent(
                    context = context,
                    source = handoff.source,
                    displaySnapshotID = renderedPublication.displaySnapshotID,
                    product = product,
                )
            } else {
                mainMembershipIntent(handoff = handoff)
            }
        if (!featureHost.isCurrent(hostContext)) return

        launchPurchaseActivity(intent)
        // The activity is launched even if the context goes stale during the launch, but the
        // switch back to typing mode happens only if the context is still current.
        if (featureHost.isCurrent(hostContext)) {
            exitToTypingMode()
        }
    }

    /**
     * Re-validates, under the lock, that the rendered product can still be bought: same authority
     * scope as rendered, same display snapshot ID, authority unchanged after the read, snapshot
     * still current, and exactly one product with the same plan ID and commerce fingerprint that
     * is purchasable; zero or duplicate matches give null.
     */
    private fun currentProductIfEligible(
        renderedPublication: KeyboardMembershipPublication,
        renderedProduct: AndroidMembershipProduct,
    ): AndroidMembershipProduct? = synchronized(AndroidMembershipPersistence.lock) {
        val scope = safelyCurrentAuthority() ?: return null
        if (scope != renderedPublication.authorityScope) return null
        val snapshot = safelyReadSnapshot(scope) ?: return null
        if (
            snapshot.authorityScope != scope ||
            snapshot.displaySnapshotID != renderedPublication.displaySnapshotID ||
            safelyCurrentAuthority() != scope ||
            !safelyIsCurrentPublication(snapshot)
        ) {
            return null
        }
        snapshot.products.singleOrNull {
            it.planId == renderedProduct.planId &&
                it.hasSameCommerceFingerprint(renderedProduct) &&
                it.isPurchasable
        }
    }

    /**
     * Wraps the host callback so an exception reads as "no authority" and the capture or
     * eligibility check returns null.
     */
    private fun safelyCurrentAuthority(): AndroidMembershipAuthorityScope? =
        runCatching { currentMembershipAuthority() }.getOrNull()

    /**
     * An exception while reading the snapshot is treated as no snapshot.
     */
    private fun safelyReadSnapshot(
        authorityScope: AndroidMembershipAuthorityScope,
    ): AndroidMembershipSnapshot? = runCatching {
        readMembershipSnapshotForAuthority(authorityScope)
    }.getOrNull()

    /**
     * An exception from the currency check counts as "not current", so the publication is
     * rejected.
     */
    private fun safelyIsCurrentPublication(snapshot: AndroidMembershipSnapshot): Boolean =
        runCatching { isMembershipPublicationCurrent(snapshot) }.getOrDefault(false)

    /**
     * Launches the main activity with the app-update action, then returns to typing mode only if
     * the host context is still current after the launch.
     */
    private fun openMembershipUpdate(hostContext: FeatureHostContext) {
        if (!featureHost.isCurrent(hostContext)) return
        launchAppUpdate(
            Intent(context, MainActivity::class.java)
                .setAction("ai.prileno.keyboard.action.OPEN_APP_UPDATE")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        )
        if (featureHost.isCurrent(hostContext)) {
            exitToTypingMode()
        }
    }

    /**
     * NEW_TASK is set because the launch starts from a non-activity context; SINGLE_TOP with
     * CLEAR_TOP reuses an existing main activity, passing the extras to it, instead of stacking a
     * new one.
     */
    private fun mainMembershipIntent(handoff: MembershipHandoff): Intent =
        Intent(context, MainActivity::class.java)
            .setAction("ai.prileno.keyboard.action.OPEN_MEMBERSHIP")
            .putExtra(
                "ai.prileno.keyboard.extra.MEMBERSHIP_SOURCE",
                handoff.source,
            )
            .putExtra(
                "ai.prileno.keyboard.extra.MEMBERSHIP_SELECTED_PLAN_ID",
                handoff.selectedPlanId,
            )
            .addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK,
            )

    /**
     * All overlay clicks go through this wrapper, so taps on views from an older render are
     * ignored once their host context is no longer current.
     */
    private fun View.setMembershipInteractionClickListener(
        hostContext: FeatureHostContext,
        action: () -> Unit,
    ) {
        setOnClickListener {
            if (featureHost.isCurrent(hostContext)) {
                action()
            }
        }
    }

    /**
     * Shared background for the hero and status cards: colour fill chosen by dark mode, 16 dp
     * corners and a 2 dp accent border.
     */
    private fun membershipOverlayHeroBackground() = GradientDrawable().apply {
        setColor(if (uiColors.isDark) 0xFF221E38.toInt() else 0xFFF4F2FF.toInt())
        cornerRadius = dp(16).toFloat()
        setStroke(dp(2), 0xFF7C74FF.toInt())
    }

    private fun membershipOverlayBadgeBackground(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(9).toFloat()
    }

    private fun membershipOverlayPlanShape(
        fillColor: Int,
        strokeColor: Int,
        strokeWidthDp: Int,
    ) = GradientDrawable().apply {
        setColor(fillColor)
        cornerRadius = dp(12).toFloat()
        setStroke(dp(strokeWidthDp), strokeColor)
    }

    /**
     * The pressed state is added first because a `StateListDrawable` uses the first entry that
     * matches; the empty state array matches any state, so it must come last as the fallback.
     */
    private fun membershipOverlayPlanBackground(selected: Boolean) = StateListDrawable().apply {
        addState(
            intArrayOf(android.R.attr.state_pressed),
            membershipOverlayPlanShape(
                if (uiColors.isDark) uiColors.KEY_PRESSED else 0xF2FFFFFF.toInt(),
                0xFF7C74FF.toInt(),
                if (selected) 2 else 1,
            ),
        )
        addState(
            intArrayOf(),
            if (selected) {
                membershipOverlayPlanShape(
                    if (uiColors.isDark) uiColors.KEY else 0xF7FFFFFF.toInt(),
                    0xFF7C74FF.toInt(),
                    2,
                )
            } else {
                membershipOverlayPlanShape(
                    if (uiColors.isDark) uiColors.KEYBOARD_CARD else 0xF7FFFFFF.toInt(),
                    if (uiColors.isDark) uiColors.KEYBOARD_STROKE else 0x0F000000,
                    1,
                )
            },
        )
    }

    /**
     * Rounded horizontal gradient running from `startColor` on the left to `endColor` on the
     * right.
     */
    private fun membershipOverlayPrimaryShape(startColor: Int, endColor: Int) =
        GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(startColor, endColor),
        ).apply {
            cornerRadius = dp(22).toFloat()
        }

    /**
     * Same ordering rule as the plan background: the pressed gradient is listed before the
     * catch-all default gradient.
     */
    private fun membershipOverlayPrimaryBackground() = StateListDrawable().apply {
        addState(
            intArrayOf(android.R.attr.state_pressed),
            membershipOverlayPrimaryShape(0xFF6A61E6.toInt(), 0xFFE04E88.toInt()),
        )
        addState(
            intArrayOf(),
            membershipOverlayPrimaryShape(0xFF7C74FF.toInt(), 0xFFFA5D99.toInt()),
        )
    }
}
