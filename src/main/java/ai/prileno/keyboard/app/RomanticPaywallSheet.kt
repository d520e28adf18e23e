/*
 * Builds a membership paywall screen as a view tree: a scrolling body of hero art, benefit rows,
 * horizontally scrolling plan cards and testimonials, kept at a fixed design width, with a close
 * button and a pinned call-to-action block layered over it. contentView builds the tree once and
 * caches it. Each plan card registers a CardRef, so applySelection can restyle every card and
 * refresh the call to action from a freshly resolved AndroidMembershipPaywallPresentation.
 * setCloseLoading and presentRetentionOffer act on views that contentView creates, and they do
 * nothing before it has run.
 */
package ai.prileno.keyboard.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.ceil

/**
 * Keeps the current plan selection and the renewal acknowledgement as its only mutable inputs;
 * every other input comes from the constructor. Changes leave the sheet through the callbacks:
 * onSelectPlan on a real selection change, onPay with the selected product, onClose from the close
 * button, and onAcknowledgeLifetimeRenewal when the warning is accepted.
 */
internal class RomanticPaywallSheet(
    private val context: Context,
    private val products: List<AndroidMembershipProduct>,
    initialSelectedPlanId: String,
    private val paymentInFlight: Boolean,
    private val canPay: Boolean,
    private val onSelectPlan: (String) -> Unit,
    private val onPay: (AndroidMembershipProduct) -> Unit,
    private val onClose: () -> Unit,
    private val hasAnyAutoRenewingSubscription: Boolean = false,
    lifetimeRenewalAcknowledged: Boolean = false,
    private val onAcknowledgeLifetimeRenewal: () -> Unit = {},
) {
    private val plans = AndroidMembershipProducts.romanticPlans(products)
    // Falls back to "lifetime" when the requested id is not among the resolved plans, even if no
    // lifetime plan exists. In that case no card matches, and what is shown depends on what the
    // presentation resolves.
    private var selectedPlanId: String = plans.firstOrNull { it.presentation.planId == initialSelectedPlanId }?.presentation?.planId ?: "lifetime"
    // Starts from the caller's value and is only ever set to true, by acknowledgeLifetimeRenewal.
    // It is passed into every presentation() call.
    private var lifetimeRenewalAcknowledged: Boolean = lifetimeRenewalAcknowledged
    // Filled in plan order as priceCard builds each card. Because contentView caches its tree, the
    // cards are built once and this list does not grow on later calls.
    private val cardRefs = mutableListOf<CardRef>()
    private class CardRef(val option: AndroidMembershipPlanOption, val card: FrameLayout, val ribbon: TextView)
    // Set at the end of contentView. The view references below are filled while the tree is built,
    // and all of them stay null until then.
    private var rootView: FrameLayout? = null
    private var retentionOfferView: RomanticPaywallRetentionOfferView? = null
    private var ctaButtonView: FrameLayout? = null
    private var ctaLabelView: TextView? = null
    private var lifetimeWarningView: TextView? = null
    private var closeIconView: ImageView? = null
    private var closeProgressView: ProgressBar? = null

    private fun dp(value: Float): Int = context.paywallDp(value)
    private fun dp(value: Int): Int = context.paywallDp(value.toFloat())

    fun contentView(): View {
        // Returns the cached tree, so repeated calls never rebuild cards or add duplicate
        // cardRefs.
        rootView?.let { return it }
        val root = FrameLayout(context).apply { setBackgroundColor(Color.WHITE) }
        val scroll = ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(scrollContent(), ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // The scroll body is added first, so the close button and the CTA block added after it
        // draw above it.
        root.addView(
            ReferenceWidthViewportLayout(context, scroll, referenceWidthPx = dp(REFERENCE_WIDTH_DP)),
            FrameLayout.LayoutParams(-1, -1),
        )
        // The close button's top margin equals the status bar height, which places it just below
        // that bar.
        root.addView(closeButton(), FrameLayout.LayoutParams(dp(35.3f), dp(35.3f)).apply {
            leftMargin = dp(13.7f); topMargin = root.context.paywallStatusBarHeightPx()
        })
        root.addView(ctaBlock(), FrameLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // Runs only after the cards and the CTA views exist, so the first styling pass reaches all
        // of them.
        applySelection()
        rootView = root
        return root
    }

    // Swaps the close icon for a spinner and disables the button while loading.
    fun setCloseLoading(isLoading: Boolean) {
        // The icon goes INVISIBLE rather than GONE so the frame keeps its content; the spinner is
        // GONE whenever loading is off.
        closeIconView?.visibility = if (isLoading) View.INVISIBLE else View.VISIBLE
        closeProgressView?.visibility = if (isLoading) View.VISIBLE else View.GONE
        (closeIconView?.parent as? View)?.apply {
            contentDescription = if (isLoading) {
                "正在确认会员状态"
            } else {
                "关闭"
            }
            isEnabled = !isLoading
        }
    }

    // Shows the lifetime retention offer once, over the sheet, and hides the
    // sheet's existing children from accessibility while it is up.
    fun presentRetentionOffer(
        purchaseAvailable: Boolean,
        isPurchasing: Boolean,
        onContinue: () -> Unit,
        onDismiss: () -> Unit,
    ) {
        // A second call while an offer is already shown is ignored.
        if (retentionOfferView != null) return
        // Does nothing before contentView has built the tree.
        val root = rootView ?: return
        // singleOrNull yields null for zero lifetime plans or for several, so the offer appears
        // only when exactly one exists. That plan's amount text is handed to the overlay.
        val lifetimePlan = plans.singleOrNull { it.presentation.planId == "lifetime" } ?: return
        val overlay = RomanticPaywallRetentionOfferView(
            context,
            lifetimePlan.presentation.amountText,
            purchaseAvailable,
            isPurchasing,
            onContinue,
            onDismiss,
        )
        retentionOfferView = overlay
        val hiddenAccessibilityState = View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        // Runs before the overlay is added, so only the body, close button and CTA block are
        // hidden from accessibility services, and the overlay stays reachable.
        for (index in 0 until root.childCount) {
            root.getChildAt(index).importantForAccessibility = hiddenAccessibilityState
        }
        root.addView(overlay, FrameLayout.LayoutParams(-1, -1))
        overlay.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        // Requests focus on the overlay so that navigation starts inside it.
        overlay.requestFocus()
    }

    // Stacks three layers in one frame: the hero photo, a gradient veil, and the column of content
    // drawn on top.
    private fun scrollContent(): View = FrameLayout(context).apply {
        // The photo is 362dp tall, matching the height given to hero() in the column, so the title
        // art lands over the photo.
        addView(ImageView(context).apply { setImageResource(R.drawable.paywall_romantic_hero); scaleType = ImageView.ScaleType.CENTER_CROP }, FrameLayout.LayoutParams(-1, dp(362)))
        // The veil starts 265.7dp down and runs to the bottom. Its first stop is fully
        // transparent, so the photo shows through before the fade turns white.
        addView(
            View(context).apply {
                // Fades from the hero image into the white content background.
                background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, null).apply {
                    setColors(
                        intArrayOf(0x00FFC6DC, 0xFFFFD3E4.toInt(), Color.WHITE, Color.WHITE),
                        floatArrayOf(0f, 0.077f, 0.865f, 1f),
                    )
                }
            },
            FrameLayout.LayoutParams(-1, -1).apply { topMargin = dp(265.7f) },
        )
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(hero(), lpMatch(dp(362)))
            // The negative top margin pulls the benefit panel 79.3dp up, over the lower part of
            // the hero photo.
            addView(benefitPanel(), lpMatch(dp(340.3f)).apply { topMargin = dp(-79.3f); leftMargin = dp(9.8f); rightMargin = dp(9.8f) })
            addView(priceCards(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(25.3f) })
            addView(testimonials(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(25.3f) })
            // The 135dp spacer at the bottom lets the last content scroll clear of the CTA block
            // pinned over the bottom edge.
            addView(View(context), lpMatch(dp(135)))
        }, FrameLayout.LayoutParams(-1, -2))
    }

    private fun lpMatch(heightPx: Int): LinearLayout.LayoutParams = LinearLayout.LayoutParams(-1, heightPx)

    // Places rotated title and arrow art at fixed dp boxes. framePos takes width, height, left and
    // top, in that order.
    private fun hero(): View = FrameLayout(context).apply {
        addView(image(R.drawable.paywall_romantic_title).apply { rotation = 4.41f }, framePos(211.3f, 148.6f, 18.6f, 67.8f))
        addView(image(R.drawable.paywall_romantic_arrow1).apply { rotation = -2.03f }, framePos(170f, 38.6f, 36.9f, 207f))
        addView(image(R.drawable.paywall_romantic_arrow2).apply { rotation = -6.38f }, framePos(65.9f, 16.7f, 135.4f, 212.8f))
    }

    private fun benefitPanel(): View = FrameLayout(context).apply {
        // The rounded clip trims the panel image, which is 418dp square and offset to negative
        // coordinates, so it is larger than the panel.
        paywallClipRounded(14.7f)
        addView(image(R.drawable.paywall_romantic_panel), framePos(418f, 418f, -19.3f, -38.7f))
        addView(image(R.drawable.paywall_romantic_header_spark), framePos(99f, 17f, 24.3f, 42.6f))
        addView(image(R.drawable.paywall_romantic_header), framePos(107.3f, 28f, 20f, 20.3f))
        // The rows are 62dp tall, with tops at 71, 155 and 239dp, spaced 84dp apart. The badges
        // are added after the rows, so they draw on top of them.
        addView(benefitRow1(), rowPos(71f))
        addView(benefitRow2(), rowPos(155f))
        addView(benefitRow3(), rowPos(239f))
        addView(image(R.drawable.paywall_romantic_badge1), framePos(97f, 47.3f, 33.3f, 48.3f))
        // Unlike the other two badges, this one is anchored to the right edge, so it follows the
        // panel's width.
        addView(image(R.drawable.paywall_romantic_badge2), FrameLayout.LayoutParams(dp(96), dp(47.3f), Gravity.END or Gravity.TOP).apply { rightMargin = dp(30); topMargin = dp(132.3f) })
        addView(image(R.drawable.paywall_romantic_badge3), framePos(100f, 47.3f, 24.3f, 216.3f))
    }

    private fun rowPos(topDp: Float): FrameLayout.LayoutParams = FrameLayout.LayoutParams(-1, dp(62)).apply {
        leftMargin = dp(20)
        rightMargin = dp(20.7f)
        topMargin = dp(topDp)
    }

    // Shared row base: a tinted, rounded frame with its label centred vertically. textLeadingDp
    // leaves room on the left for any art the row adds there.
    private fun benefitRowBase(text: String, textLeadingDp: Float): FrameLayout = FrameLayout(context).apply {
        setBackgroundColor(0xFFFFEDF8.toInt())
        paywallClipRounded(14.7f)
        addView(context.paywallText(text, 16f, 0xFF333333.toInt(), 500), FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_VERTICAL or Gravity.START).apply { leftMargin = dp(textLeadingDp) })
    }

    private fun benefitRow1(): View = benefitRowBase("键盘实时帮回复，畅快使用", 11f).apply {
        // The negative margins place the keyboard art partly beyond the row's top and right edges.
        addView(image(R.drawable.paywall_romantic_keyboard).apply { rotation = -15f }, FrameLayout.LayoutParams(dp(149.7f), dp(81.2f), Gravity.END or Gravity.TOP).apply { rightMargin = dp(-10.8f); topMargin = dp(-15f) })
    }

    // The 98dp lead keeps the label clear of the scan tile, which starts 16dp in and is 51dp wide.
    private fun benefitRow2(): View = benefitRowBase("支持智能识图，AI 帮你自然破冰", 98f).apply {
        addView(scanTile(), FrameLayout.LayoutParams(dp(51), dp(55.6f), Gravity.CENTER_VERTICAL or Gravity.START).apply { leftMargin = dp(16) })
    }

    private fun scanTile(): View = FrameLayout(context).apply {
        // With clipChildren off, the frame image can overhang the tile. That image is placed at
        // -0.8dp and is slightly larger than the tile.
        clipChildren = false
        addView(image(R.drawable.paywall_romantic_scan_frame), framePos(52.7f, 57f, -0.8f, -0.8f))
        addView(View(context).apply { background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xFFFCE8F9.toInt(), 0xFFE5D0FE.toInt())).apply { setStroke(dp(1.67f), 0xFFE8B2BE.toInt()) } }, framePos(37.9f, 41.6f, 6.3f, 7.1f))
        addView(image(R.drawable.paywall_romantic_scan_icon), framePos(27.2f, 28.3f, 9.7f, 17.2f))
        addView(FrameLayout(context).apply {
            // Scan beam: a white line over a glow that fades out toward the bottom.
            background = AngledGradientDrawable(
                intArrayOf(0x6182A2FF, 0x0082A2FF, 0x0082A2FF),
                floatArrayOf(0f, 0.668f, 1f),
                0.5f, 0f, 0.5f, 1f,
            )
            // The 1dp white line sits at the top of the beam box, where the glow is strongest
            // before it fades.
            addView(
                View(context).apply { setBackgroundColor(0xFFFFFFFF.toInt()) },
                FrameLayout.LayoutParams(-1, dp(1)),
            )
        }, framePos(50.3f, 21.7f, 6.3f, 34.8f))
    }

    private fun benefitRow3(): View = benefitRowBase("幽默、高情商...海量人设，免费使用", 11f).apply {
        // The 110 by 75dp sticker cluster hangs past the row's right and top edges through
        // negative margins.
        addView(StickerClusterView(context), FrameLayout.LayoutParams(dp(110), dp(75), Gravity.END or Gravity.TOP).apply { rightMargin = dp(-19.7f); topMargin = dp(-8.7f) })
    }

    // Builds one 147.3dp by 190dp card per plan, 14dp apart, in a horizontally scrolling row
    // padded by 27.7dp on each side.
    private fun priceCards(): View {
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        plans.forEachIndexed { index, plan ->
            row.addView(priceCard(plan), LinearLayout.LayoutParams(dp(147.3f), dp(190)).apply { if (index > 0) leftMargin = dp(14) })
        }
        return HorizontalScrollView(context).apply {
            tag = "membership-romantic-grid"
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            // With clipToPadding off, cards stay visible while they scroll through the side
            // padding.
            clipToPadding = false
            setPadding(dp(27.7f), 0, dp(27.7f), 0)
            addView(row, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(190)))
            contentDescription = "会员套餐"
            // Scroll the initially selected card into view once laid out.
            post {
                // An unknown selection maps to index 0, and index 0 needs no scroll. For index 2
                // the offset is 2 × (147.3 + 14) − 27.7 = 294.9dp. The card's left edge sits at
                // 27.7 + 322.6 = 350.3dp, so it ends up 55.4dp from the view's edge. The offset is
                // clamped so it is never negative.
                val selectedIndex = plans.indexOfFirst { it.presentation.planId == selectedPlanId }.coerceAtLeast(0)
                if (selectedIndex > 0) smoothScrollTo((selectedIndex * (dp(147.3f) + dp(14)) - dp(27.7f)).coerceAtLeast(0), 0)
            }
        }
    }

    // Builds one card and registers it in cardRefs. The card's background, ribbon colour, selected
    // state and final spoken label are set later by applySelection, so the label written here
    // assumes the card is unselected.
    private fun priceCard(option: AndroidMembershipPlanOption): View {
        val plan = option.presentation
        // Featured plans get a darker accent for the price and the title tint, a larger price, and
        // different spacing.
        val priceColor = if (plan.isFeatured) 0xFF940D43.toInt() else 0xFF333333.toInt()
        // A null ribbon gives an empty strip that is still drawn and still coloured by selection.
        val ribbon = context.paywallText(plan.ribbon ?: "", 15f, 0xFFFFFFFF.toInt(), 900).apply { gravity = Gravity.CENTER }
        val card = FrameLayout(context).apply {
            tag = plan.planId
            paywallClipRounded(16.7f)
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                addView(image(titleArtwork(plan.planId)).apply { imageTintList = ColorStateList.valueOf(priceColor); scaleType = ImageView.ScaleType.FIT_CENTER }, LinearLayout.LayoutParams(dp(80), dp(17.3f)).apply { topMargin = dp(23.3f) })
                addView(priceView(plan, priceColor), LinearLayout.LayoutParams(-2, dp(if (plan.isFeatured) 53f else 40.3f)).apply { topMargin = dp(if (plan.isFeatured) 23f else 21f) })
                // The struck-through original price is added only when the plan has one.
                plan.originalPriceLabel?.let { original ->
                    addView(context.paywallText(original, 16f, if (plan.isFeatured) 0xFFDB89AB.toInt() else 0xFF8D8D8D.toInt(), 900).apply { paintFlags = paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(if (plan.isFeatured) 3f else 8f) })
                }
            }, FrameLayout.LayoutParams(-1, -2))
            addView(ribbon, FrameLayout.LayoutParams(-1, dp(33.3f), Gravity.BOTTOM))
            contentDescription = planAccessibilityLabel(option, selected = false)
            isClickable = true
            isFocusable = true
            // Taps go through selectPlan, which ignores a tap on the card that is already
            // selected.
            setOnClickListener { selectPlan(plan.planId) }
        }
        cardRefs.add(CardRef(option, card, ribbon))
        return card
    }

    // Any id other than the three listed gets the yearly title artwork.
    private fun titleArtwork(planId: String): Int = when (planId) {
        "weekly" -> R.drawable.paywall_romantic_title_weekly
        "monthly" -> R.drawable.paywall_romantic_title_monthly
        "lifetime" -> R.drawable.paywall_romantic_title_lifetime
        else -> R.drawable.paywall_romantic_title_yearly
    }

    private fun priceView(plan: AndroidMembershipPlanPresentation, priceColor: Int): TextView =
        context.paywallText("", if (plan.isFeatured) 38f else 31f, priceColor, 900).apply {
            typeface = Typeface.create("sans-serif-black", Typeface.BOLD_ITALIC)
            // The currency sign is drawn smaller than the amount.
            text = SpannableString("¥${plan.amountText}").apply {
                // The span covers only index 0, the currency sign, and shrinks it to 55% of the
                // amount's text size.
                setSpan(RelativeSizeSpan(0.55f), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            gravity = Gravity.CENTER
        }

    private fun selectPlan(planId: String) {
        // Tapping the current plan again neither calls onSelectPlan nor restyles anything.
        if (selectedPlanId == planId) return
        selectedPlanId = planId
        onSelectPlan(planId)
        applySelection()
    }

    private fun applySelection() {
        // Resolves the presentation once and uses that result for both the cards and the call to
        // action.
        val presentation = presentation()
        // The highlight follows the product the presentation resolves as selected, not
        // selectedPlanId directly. If none resolves, every card is drawn unselected.
        val selectedProductId = presentation.selectedProduct?.planId
        cardRefs.forEach { ref ->
            val selected = ref.option.presentation.planId == selectedProductId
            ref.card.background = cardBackground(selected)
            ref.ribbon.setBackgroundColor(if (selected) 0xFFFA5D99.toInt() else 0xFFFFA5C9.toInt())
            ref.card.isSelected = selected
            ref.card.contentDescription = planAccessibilityLabel(ref.option, selected)
        }
        updateCta(presentation)
    }

    // Joins the title, the value, an optional selected marker and an availability phrase with a
    // full-width comma. A card with no purchase product reads the same as an unavailable one.
    private fun planAccessibilityLabel(option: AndroidMembershipPlanOption, selected: Boolean): String {
        val plan = option.presentation
        return buildList {
            add(plan.title)
            add(plan.accessibilityValue)
            if (selected) add("已选中")
            add(
                when (option.purchaseProduct?.availability) {
                    AndroidMembershipProductAvailability.Available -> "点按选择"
                    AndroidMembershipProductAvailability.Owned -> "已拥有"
                    AndroidMembershipProductAvailability.Unavailable -> "暂不可购买"
                    null -> "暂不可购买"
                },
            )
        }.joinToString("，")
    }

    // A selected card gets a stronger pink-to-white gradient and a red border; an unselected card
    // gets a near-white gradient and no border.
    private fun cardBackground(selected: Boolean): GradientDrawable = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(if (selected) 0xFFFF8DBA.toInt() else 0xFFFFFAFC.toInt(), 0xFFFFFFFF.toInt())).apply {
        cornerRadius = dp(16.7f).toFloat()
        // The border is clamped to at least 1px, so the 0.67dp stroke stays visible on low-density
        // screens.
        if (selected) setStroke(dp(0.67f).coerceAtLeast(1), 0xFFE30048.toInt())
    }

    private fun testimonials(): View {
        return RomanticTestimonialCarouselView(context)
    }

    // The icon fills the frame. The 19dp spinner is centred and starts hidden, and setCloseLoading
    // toggles the two.
    private fun closeButton(): View = FrameLayout(context).apply {
        addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_keyboard_close)
            imageTintList = ColorStateList.valueOf(Color.WHITE)
            setPadding(dp(8.2f), dp(8.2f), dp(8.2f), dp(8.2f))
        }.also {
            closeIconView = it
        }, FrameLayout.LayoutParams(-1, -1))
        addView(ProgressBar(context).apply {
            indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
            visibility = View.GONE
        }.also { closeProgressView = it }, FrameLayout.LayoutParams(dp(19), dp(19), Gravity.CENTER))
        contentDescription = "关闭"
        isClickable = true
        isFocusable = true
        setOnClickListener { onClose() }
    }

    // Recomputed on every use from the constructor inputs plus the current selection and
    // acknowledgement flag, so no stale presentation is kept between calls.
    private fun presentation(): AndroidMembershipPaywallPresentation = AndroidMembershipPaywallPresentation.resolve(
        products,
        selectedPlanId,
        hasAnyAutoRenewingSubscription,
        lifetimeRenewalAcknowledged,
        paymentInFlight,
        canPay,
    )

    // Pinned block made of an optional renewal warning above a rounded gradient payment button,
    // with both labels driven by updateCta.
    private fun ctaBlock(): View {
        val cta = context.paywallText("", 18.3f, 0xFF940D43.toInt(), 700).apply {
            gravity = Gravity.CENTER
        }
        ctaLabelView = cta

        // The also block runs updateCta once the label, warning and button references have all
        // been assigned.
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The background is transparent at the top and white from the middle down, so content
            // scrolling beneath fades out behind the block.
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, null).apply {
                setColors(
                    intArrayOf(0x00FFFFFF, Color.WHITE, Color.WHITE),
                    floatArrayOf(0f, 0.5f, 1f),
                )
            }
            // The bottom padding adds the navigation bar height, which keeps the button above that
            // bar.
            setPadding(dp(29), dp(16.7f), dp(29), dp(10) + context.paywallNavigationBarHeightPx())
            // The warning text is fixed here; presentation.warningText only decides whether the
            // warning is shown.
            addView(context.paywallText("购买永久会员不会自动取消已有订阅；原订阅仍会自动续费并继续扣费。", 12.3f, 0xFF7C2E50.toInt(), 500).apply {
                tag = "membership-lifetime-renewal-warning"
                visibility = View.GONE
                gravity = Gravity.CENTER
                maxLines = 3
                setLineSpacing(dp(2f).toFloat(), 1f)
                contentDescription = "购买永久会员不会自动取消已有订阅；原订阅仍会自动续费并继续扣费。，确认继续购买永久会员"
                setPadding(dp(8), dp(7), dp(8), dp(7))
                isClickable = true
                isFocusable = true
                // Tapping the warning counts as accepting it.
                setOnClickListener { acknowledgeLifetimeRenewal() }
                lifetimeWarningView = this
            }, LinearLayout.LayoutParams(-1, -2).apply {
                bottomMargin = dp(8f)
            })
            addView(FrameLayout(context).apply {
                paywallClipRounded(11.7f)
                background = AngledGradientDrawable(
                    intArrayOf(
                        0xFFFFA9CC.toInt(),
                        0xFFFFDDEA.toInt(),
                        0xFFFC5E9B.toInt(),
                    ),
                    floatArrayOf(0.016f, 0.4f, 1f),
                    0f,
                    0.39f,
                    1f,
                    0.61f,
                    dp(11.7f).toFloat(),
                )
                addView(cta, FrameLayout.LayoutParams(-1, -1))
                // The button's spoken label stays fixed, while its visible label is set by
                // updateCta.
                contentDescription = "支付宝支付"
                isFocusable = true
                ctaButtonView = this
            }, lpMatch(dp(53.7f)))
        }.also { updateCta(presentation()) }
    }

    // Records that the user has seen the lifetime renewal warning, then
    // refreshes the call to action.
    private fun acknowledgeLifetimeRenewal() {
        // Ignored unless the current presentation still requires acknowledgement, so taps on a
        // warning that needs none do nothing.
        if (!presentation().requiresLifetimeRenewalAcknowledgement) return
        lifetimeRenewalAcknowledged = true
        onAcknowledgeLifetimeRenewal()
        // Re-resolving with the flag set lets the presentation change the label, the warning and
        // whether payment is allowed.
        updateCta(presentation())
    }

    private fun updateCta(presentation: AndroidMembershipPaywallPresentation) {
        // A resolved label that begins with the same text as the button's spoken label is replaced
        // by a fixed short label; any other label is shown as it is.
        ctaLabelView?.text = if (presentation.ctaLabel.startsWith("支付宝支付")) "继续" else presentation.ctaLabel
        lifetimeWarningView?.apply {
            visibility = if (presentation.warningText == null) View.GONE else View.VISIBLE
            // The warning can be visible yet inert when it needs no acknowledgement.
            isEnabled = presentation.requiresLifetimeRenewalAcknowledgement
            isClickable = presentation.requiresLifetimeRenewalAcknowledgement
        }
        ctaButtonView?.apply {
            alpha = if (presentation.canPay) 1f else 0.82f
            isEnabled = presentation.canPay
            isClickable = presentation.canPay
            // A listener is attached only when payment is allowed and a product is selected;
            // otherwise the listener is cleared to null, so a tap cannot reach onPay. The product
            // is captured at this moment, so any later change needs another updateCta.
            setOnClickListener(presentation.takeIf { it.canPay }?.selectedProduct?.let { product -> View.OnClickListener { onPay(product) } })
        }
    }

    private fun AndroidMembershipProduct.accessibilityDescription(): String =
        listOfNotNull(mainTitle, priceLabel, detailText, availabilityLabel ?: "可购买").joinToString("，")

    // FIT_XY stretches each drawable to exactly fill its dp box.
    private fun image(resId: Int): ImageView = ImageView(context).apply { setImageResource(resId); scaleType = ImageView.ScaleType.FIT_XY }

    private fun framePos(widthDp: Float, heightDp: Float, leftDp: Float, topDp: Float): FrameLayout.LayoutParams = FrameLayout.LayoutParams(dp(widthDp), dp(heightDp)).apply {
        leftMargin = dp(leftDp)
        topMargin = dp(topDp)
    }

    // Lays its single child out at referenceWidthPx or wider and scales it down when the viewport
    // is narrower, so the design proportions hold on small screens.
    private class ReferenceWidthViewportLayout(
        context: Context,
        private val content: View,
        private val referenceWidthPx: Int,
    ) : ViewGroup(context) {
        private var contentScale = 1f

        init {
            addView(content)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val screenWidth = MeasureSpec.getSize(widthMeasureSpec)
            val screenHeight = MeasureSpec.getSize(heightMeasureSpec)
            // An unspecified width falls back to the reference width, which gives a scale of 1.
            val viewportWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                referenceWidthPx
            } else {
                screenWidth
            }

            // Viewports narrower than the reference width lay the content out
            // at the reference width and scale it down to fit; wider viewports
            // lay it out at their own width with no scaling.
            val effectiveWidth = viewportWidth.takeIf { it < 1 || it > referenceWidthPx }
                ?: referenceWidthPx.coerceAtLeast(viewportWidth)
            // With a 402px reference and a 360px viewport, effectiveWidth is 402 and the scale is
            // 360 / 402 ≈ 0.896. A 500px viewport lays out at 500 with scale 1. A zero viewport
            // passes through as 0 and keeps scale 1.
            contentScale = if (effectiveWidth > 0) {
                viewportWidth / effectiveWidth.toFloat()
            } else {
                1f
            }

            // The content fills the viewport height in unscaled units; an
            // unspecified height measures as zero.
            val scaledMeasureHeight = screenHeight.takeIf {
                MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
            } ?: 0
            // The height is divided by the scale so that the content fills the viewport exactly
            // once it is scaled. For example, 800px at 0.896 measures as ceil(893.3) = 894px.
            val measureHeight = if (contentScale > 0f && scaledMeasureHeight > 0) {
                ceil(scaledMeasureHeight / contentScale).toInt()
            } else {
                scaledMeasureHeight
            }
            // Both sizes are EXACTLY, so the scroll view inside gets a fixed box and scrolls its
            // own content within it.
            content.measure(
                MeasureSpec.makeMeasureSpec(effectiveWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY),
            )
            // Reports the viewport size, not the content's unscaled size.
            setMeasuredDimension(
                resolveSize(viewportWidth, widthMeasureSpec),
                resolveSize(scaledMeasureHeight, heightMeasureSpec),
            )
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            // The content is laid out unscaled at the origin. The top-left pivot makes the scale
            // shrink it toward that corner without shifting it.
            content.layout(0, 0, content.measuredWidth, content.measuredHeight)
            content.pivotX = 0f
            content.pivotY = 0f
            content.scaleX = contentScale
            content.scaleY = contentScale
        }
    }

    // Draws a fixed cluster of rounded bars directly on the canvas, with no drawable resources.
    private class StickerClusterView(context: Context) : View(context) {
        private class Sticker(val color: Int, val widthDp: Float, val rotationDeg: Float, val centerXDp: Float, val centerYDp: Float)
        /**
         * Each entry gives a colour, a width, a rotation in degrees and a centre point, all in dp.
         * Later entries draw over earlier ones.
         */
        private val stickers = listOf(
            Sticker(0xFFCED7FF.toInt(), 38.8f, -18.3f, 20.4f, 58.6f),
            Sticker(0xFFE69FF6.toInt(), 38.8f, -12.42f, 44.2f, 66.5f),
            Sticker(0xFFFFFFFF.toInt(), 27.9f, -1.31f, 53.8f, 47.8f),
            Sticker(0xFFFFD5F4.toInt(), 33.1f, 12.7f, 90.5f, 43.4f),
            Sticker(0xFFDEFFF1.toInt(), 33.1f, -18.3f, 64.7f, 30.7f),
            Sticker(0xFFFFFFFF.toInt(), 33.1f, 6.57f, 84.6f, 58.2f),
            Sticker(0xFFFFFFFF.toInt(), 33.1f, -23.78f, 29.7f, 39.6f),
            Sticker(0xFFFFFFFF.toInt(), 33.1f, 15.28f, 63.7f, 10.6f),
            Sticker(0xFFFFFFFF.toInt(), 33.1f, 71.89f, 90.3f, 18.1f),
            Sticker(0xFFCDF7FF.toInt(), 33.1f, 4.77f, 38.3f, 19.5f),
        )
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Every bar shares a 12.9dp height and a 3.3dp corner radius; dp values are converted
         * using the display density.
         */
        override fun onDraw(canvas: Canvas) {
            val scale = resources.displayMetrics.density
            val height = 12.9f * scale
            val radius = 3.3f * scale
            stickers.forEach { sticker ->
                val width = sticker.widthDp * scale
                paint.color = sticker.color
                // save and restore undo each bar's translate and rotate, so the next bar starts
                // from the view's origin. Drawing the bar around zero makes it rotate about its
                // own centre.
                canvas.save()
                canvas.translate(sticker.centerXDp * scale, sticker.centerYDp * scale)
                canvas.rotate(sticker.rotationDeg)
                canvas.drawRoundRect(-width / 2f, -height / 2f, width / 2f, height / 2f, radius, radius, paint)
                canvas.restore()
            }
        }
    }

    private companion object {
        // Width, in dp, that the sheet content is laid out at on narrower screens.
        const val REFERENCE_WIDTH_DP = 402f
    }
}
