/*
 * Builds the Standard membership paywall as one view tree: a scrolling column with a hero card, a
 * two-column benefit grid and one tappable price row per product, with a close/title bar and a
 * payment block drawn over it. Only two values change after construction: the requested plan id
 * and the lifetime-renewal acknowledgement flag. Every refresh passes them, with the fixed
 * constructor inputs, to AndroidMembershipPaywallPresentation.resolve and paints from the result.
 * Price rows register in rowRefs as they are built, and ctaBlock stores its button, label and
 * warning views in fields, so both must exist before contentView's final applySelection call. Row
 * taps go through selectPlan and warning taps through acknowledgeLifetimeRenewal; each reports to
 * its callback before repainting.
 */
package ai.prileno.keyboard.app

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Standard 版会员主面板：顶栏、权益宫格、套餐价格行和底部支付区。
 */
internal class StandardPaywallSheet(
    private val context: Context,
    private val products: List<AndroidMembershipProduct>,
    initialSelectedPlanId: String,
    private val paymentInFlight: Boolean,
    private val canPay: Boolean,
    private val lifecycle: String?,
    private val onSelectPlan: (String) -> Unit,
    private val onPay: (AndroidMembershipProduct) -> Unit,
    private val onClose: () -> Unit,
    private val hasAnyAutoRenewingSubscription: Boolean = false,
    lifetimeRenewalAcknowledged: Boolean = false,
    private val onAcknowledgeLifetimeRenewal: () -> Unit = {},
) {
    // The plan the user asked for. The row that is actually highlighted is whatever the resolved
    // presentation reports as selected, which applySelection reads back.
    private var selectedPlanId = initialSelectedPlanId
    // Starts from the constructor argument and is only ever set, to true, in
    // acknowledgeLifetimeRenewal.
    private var lifetimeRenewalAcknowledged = lifetimeRenewalAcknowledged
    // Filled by priceRow with one entry per product, in product order. applySelection walks it to
    // restyle row borders, and nothing removes entries.
    private val rowRefs = ArrayList<RowRef>()

    // Pairs a product with its row view so its border can be restyled without searching the view
    // tree.
    private class RowRef(val product: AndroidMembershipProduct, val row: FrameLayout)

    // Both overloads delegate to paywallDp, so fractional design sizes such as 22.7 and whole ones
    // share one conversion.
    private fun dp(value: Float): Int = context.paywallDp(value)

    private fun dp(value: Int): Int = context.paywallDp(value.toFloat())

    // Stacks three children in a FrameLayout, each drawn over the one before: the full-size
    // scroller, the top bar and the bottom-pinned payment block. The scroller is built first so
    // rowRefs is filled, and the payment block before applySelection so its views exist for the
    // first paint.
    fun contentView(): View {
        return FrameLayout(context).apply {
            // A white base layer sits under a top-to-bottom gradient.
            background = LayerDrawable(
                arrayOf(
                    ColorDrawable(0xFFFFFFFF.toInt()),
                    GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        intArrayOf(0xFFC3DDFF.toInt(), 0x59E9F5FD),
                    ),
                ),
            )
            addView(
                ScrollView(context).apply {
                    isVerticalScrollBarEnabled = false
                    overScrollMode = View.OVER_SCROLL_NEVER
                    addView(
                        scrollContent(),
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        ),
                    )
                },
                FrameLayout.LayoutParams(-1, -1),
            )
            addView(
                topBar(),
                FrameLayout.LayoutParams(-1, dp(35)).apply {
                    // Places the bar below the status bar, the same offset the scroll content uses
                    // as its top padding.
                    topMargin = context.paywallStatusBarHeightPx()
                },
            )
            addView(
                ctaBlock(),
                FrameLayout.LayoutParams(
                    -1,
                    -2,
                    Gravity.BOTTOM,
                ),
            )
            // First paint of row borders and the payment block from the initial plan and flag.
            applySelection()
        }
    }

    private fun scrollContent(): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The top padding equals the status-bar height, and the hero card adds a 50dp top
            // margin, so scrolled content starts below the 35dp top bar.
            setPadding(dp(22.7f), context.paywallStatusBarHeightPx(), dp(22.7f), 0)
            addView(
                heroCard(),
                lpMatch(dp(143)).apply { topMargin = dp(50) },
            )
            addView(
                sectionTitle("尊贵会员特权"),
                lpWrap().apply { topMargin = dp(27.3f) },
            )
            addView(
                benefitGrid(),
                lpMatchWrap().apply { topMargin = dp(12.3f) },
            )
            addView(
                sectionTitle("加入嘴替键盘"),
                lpWrap().apply { topMargin = dp(27.3f) },
            )
            addView(
                priceRows(),
                lpMatchWrap().apply { topMargin = dp(12.3f) },
            )
            // A blank 130dp spacer at the end lets the last price row scroll clear of the payment
            // block that covers the bottom of the screen.
            addView(View(context), lpMatch(dp(130)))
        }
    }

    private fun lpMatch(heightPx: Int) = LinearLayout.LayoutParams(-1, heightPx)

    private fun lpMatchWrap() = LinearLayout.LayoutParams(-1, -2)

    private fun lpWrap() = LinearLayout.LayoutParams(-2, -2)

    // Shared by both section headings so they keep the same size, color and weight.
    private fun sectionTitle(text: String): View = context.paywallText(
text,
        16f,
        0xFF333333.toInt(),
        600,
    )

    private fun topBar(): View {
        return FrameLayout(context).apply {
            addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_paywall_back)
                    val pad = dp(8)
                    setPadding(pad, pad, pad, pad)
                    contentDescription = "关闭"
                    isClickable = true
                    isFocusable = true
                    // Only calls onClose. Dismissing the sheet is left to the caller.
                    setOnClickListener { onClose() }
                },
                FrameLayout.LayoutParams(dp(35), dp(35), Gravity.CENTER_VERTICAL or Gravity.START).apply {
                    leftMargin = dp(15)
                },
            )
            addView(
                context.paywallText("会员中心", 16f, 0xFF333333.toInt(), 500).apply {
                    gravity = Gravity.CENTER
                },
                FrameLayout.LayoutParams(-2, -2, Gravity.CENTER),
            )
        }
    }

    private fun heroCard(): View {
        return FrameLayout(context).apply {
            // The 19 radius matches the background's corner radius and the border drawn in
            // foreground.
            paywallClipRounded(19f)
            background = AngledGradientDrawable(
                intArrayOf(0x739890FF, 0x73EFEFFB),
                floatArrayOf(0f, 1f),
                1f,
                1f,
                0f,
                0f,
                dp(19f).toFloat(),
            )
            // The foreground is drawn above the children. Its transparent fill means it adds only
            // a rounded white border over the edges of the images.
            foreground = GradientDrawable().apply {
                cornerRadius = dp(19f).toFloat()
                setColor(0)
                // coerceAtLeast(1) keeps the border at least one pixel wide even when the
                // converted width is 0.
                setStroke(dp(0.67f).coerceAtLeast(1), 0xFFFFFFFF.toInt())
            }
            // A translucent oval placed by framePos, so its position is a plain left/top offset
            // from the card's corner.
            addView(
                View(context).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(0x80FFFFFF.toInt())
                    }
                },
                framePos(104.3f, 104.3f, 1f, -0.2f),
            )
            // The keyboard artwork is pinned to the card's top-end corner at a fixed size, with
            // FIT_XY stretching it to that box.
            addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.paywall_standard_keyboard_hero)
                    scaleType = ImageView.ScaleType.FIT_XY
                },
                FrameLayout.LayoutParams(
                    dp(178.4f),
                    dp(142.2f),
                    Gravity.END or Gravity.TOP,
                ),
            )
            addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.paywall_standard_hero_title)
                    scaleType = ImageView.ScaleType.FIT_XY
                },
                framePos(127.3f, 50.3f, 15.7f, 25.3f),
            )
            addView(
                statusPill(),
                FrameLayout.LayoutParams(-2, -2).apply {
                    leftMargin = dp(18.3f)
                    topMargin = dp(112)
                },
            )
        }
    }

    private fun statusPill(): View {
        return FrameLayout(context).apply {
            background = AngledGradientDrawable(
                intArrayOf(0xFFB6B6B6.toInt(), 0xFF5E5959.toInt()),
                floatArrayOf(0f, 1f),
                0f,
                0.31f,
                1f,
                0.69f,
                dp(3.3f).toFloat(),
            )
            setPadding(dp(4.7f), dp(3.3f), dp(4.7f), dp(3.3f))
            // The label comes from the lifecycle string. The exact label "尚未开通" is replaced by
            // artwork, and any other label is drawn as white text.
            val status = MembershipPaywallCopy.standardStatusLabel(lifecycle)
            if (status == "尚未开通") {
                addView(
                    ImageView(context).apply {
                        setImageResource(R.drawable.paywall_standard_not_open)
                        scaleType = ImageView.ScaleType.FIT_XY
                    },
                    FrameLayout.LayoutParams(dp(46.3f), dp(11)),
                )
            } else {
                addView(
                    context.paywallText(status, 10f, 0xFFFFFFFF.toInt(), 600),
                )
            }
        }
    }

    // Sizes are in dp. subtitleWidthDp fixes where the subtitle wraps, box sizes bound the image,
    // and the offsets move the image relative to the tile's top-end corner.
    private class TileSpec(
        val title: String,
        val subtitle: String,
        val subtitleWidthDp: Float,
        val imageRes: Int,
        val boxWDp: Float,
        val boxHDp: Float,
        val rotationDeg: Float,
        val flipY: Boolean,
        val offsetXDp: Float,
        val offsetYDp: Float,
    )

    // Four tiles in display order. benefitGrid places them row by row, two per row.
    private fun tileSpecs(): List<TileSpec> = listOf(
        TileSpec(
            "会员畅快使用",
            "满足日常高频聊天需求",
            90f,
            R.drawable.paywall_standard_tile1,
            60f,
            85f,
            -15f,
            false,
            8f,
            -4f,
        ),
        TileSpec(
            "嘴替键盘",
            "一键回复轻松追爱",
            78.3f,
            R.drawable.paywall_standard_tile2,
            68f,
            68f,
            -30f,
            false,
            16f,
            12f,
        ),
        TileSpec(
            "开场白",
            "支持智能识图，AI 帮你自然破冰",
            90.7f,
            R.drawable.paywall_standard_tile3,
            70f,
            70f,
            -30f,
            false,
            12f,
            4f,
        ),
        TileSpec(
            "海量人设",
            "幽默、高情商...海量人设，免费使用",
            94.3f,
            R.drawable.paywall_standard_tile4,
            80f,
            70f,
            158.23f,
            true,
            10f,
            6f,
        ),
    )

    private fun benefitGrid(): View {
        val tiles = tileSpecs()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // chunked(2) turns the four specs into the rows [1,2] and [3,4]. With an odd count,
            // the last row would hold a single tile, and its weight alone would make it span the
            // full width.
            tiles.chunked(2).forEachIndexed { rowIndex, rowTiles ->
                addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        // A width of 0 with weight 1 splits each row equally between its tiles.
                        // The 17dp gap is added only before the second column.
                        rowTiles.forEachIndexed { columnIndex, tile ->
                            addView(
                                benefitTile(tile),
                                LinearLayout.LayoutParams(0, dp(76.7f), 1f).apply {
                                    if (columnIndex > 0) leftMargin = dp(17)
                                },
                            )
                        }
                    },
                    lpMatchWrap().apply {
                        // The gap goes only between rows, not above the first.
                        if (rowIndex > 0) topMargin = dp(11.7f)
                    },
                )
            }
        }
    }

    private fun benefitTile(spec: TileSpec): View {
        return FrameLayout(context).apply {
            setBackgroundColor(0xFFF2FAFF.toInt())
            paywallClipRounded(10f)
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(context.paywallText(spec.title, 15f, 0xFF000000.toInt(), 500))
                    addView(
                        context.paywallText(spec.subtitle, 11.7f, 0xFF807F80.toInt(), 400)
                            .apply {
                                // The subtitle wraps freely, and the fixed width from the spec
                                // decides where its lines break.
                                maxLines = Int.MAX_VALUE
                                setLineSpacing(dp(1).toFloat(), 1f)
                            },
                        LinearLayout.LayoutParams(dp(spec.subtitleWidthDp), -2).apply {
                            topMargin = dp(4.7f)
                        },
                    )
                },
                FrameLayout.LayoutParams(-2, -2).apply {
                    leftMargin = dp(10)
                    topMargin = dp(12)
                },
            )
            addView(
                ImageView(context).apply {
                    setImageResource(spec.imageRes)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    // scaleY -1 mirrors the image vertically, then the rotation applies. Both act
                    // around the view's pivot, which defaults to its center.
                    if (spec.flipY) scaleY = -1f
                    rotation = spec.rotationDeg
                },
                FrameLayout.LayoutParams(
                    dp(spec.boxWDp),
                    dp(spec.boxHDp),
                    Gravity.END or Gravity.TOP,
                ).apply {
                    // The negative end margin pushes the image past the tile's end edge by
                    // offsetXDp; for example, tile 2 overhangs by 16dp. The top margin moves it
                    // down, or up when negative, as with tile 1's -4.
                    rightMargin = dp(-spec.offsetXDp)
                    topMargin = dp(spec.offsetYDp)
                },
            )
        }
    }

    private fun priceRows(): View {
        return LinearLayout(context).apply {
            // The tag lets other code find the options container with findViewWithTag.
            tag = "membership-standard-options"
            orientation = LinearLayout.VERTICAL
            // One 92dp row per product, in list order. Every row after the first gets a 12.3dp gap
            // above it.
            products.forEachIndexed { index, product ->
                addView(priceRow(product), lpMatch(dp(92f)).apply {
                    if (index > 0) topMargin = dp(12.3f)
                })
            }
        }
    }

    private fun priceRow(product: AndroidMembershipProduct): View {
        return FrameLayout(context).apply {
            // Tagging the row with its planId makes each plan's row findable by tag.
            tag = product.planId
            paywallClipRounded(20.3f)
            background = AngledGradientDrawable(
                if (product.isPrimary) {
                    intArrayOf(0xFFCBE7FF.toInt(), 0xFFBBDFFF.toInt(), 0xFFF9B2FF.toInt())
                } else {
                    intArrayOf(0xFFECF4FF.toInt(), 0xFFCEF0FF.toInt(), 0xFFFFE6F7.toInt())
                },
                floatArrayOf(0f, 0.5f, 1f),
                0f,
                0.5f,
                1f,
                0.5f,
                dp(20.3f).toFloat(),
            )
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(context.paywallText(product.mainTitle, 16f, 0xFF000000.toInt(), 700))
                    addView(
                        context.paywallText(product.detailText, 12.3f, 0xFF516273.toInt(), 400).apply {
                            // The detail is capped at two lines so the row's text stays within the
                            // fixed 92dp height.
                            maxLines = 2
                        },
                        lpWrap().apply { topMargin = dp(5f) },
                    )
                    // The third line appears only when availabilityLabel is non-null.
                    product.availabilityLabel?.let { label ->
                        addView(
                            context.paywallText(label, 11.7f, 0xFF8B3A62.toInt(), 600),
                            lpWrap().apply { topMargin = dp(4f) },
                        )
                    }
                },
                FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_VERTICAL or Gravity.START).apply {
                    leftMargin = dp(16.3f)
                    // The 126dp end margin reserves room for the price column on the right, so
                    // long titles wrap instead of running under the price.
                    rightMargin = dp(126f)
                },
            )
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.END
                    addView(context.paywallText(product.priceLabel, 24f, 0xFF001E37.toInt(), 900))
                    addView(
                        context.paywallText(product.periodLabel, 11.7f, 0xFF516273.toInt(), 500),
                        lpWrap().apply {
                            gravity = Gravity.END
                            topMargin = dp(3f)
                        },
                    )
                },
                FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_VERTICAL or Gravity.END).apply {
                    rightMargin = dp(16.3f)
                },
            )
            contentDescription = accessibilityDescription(product)
            isClickable = true
            isFocusable = true
            // A tap does not restyle this row directly. selectPlan recomputes the selection and
            // applySelection repaints every row.
            setOnClickListener { selectPlan(product.planId) }
            // Registered here so applySelection can find this row's border later.
            rowRefs.add(RowRef(product, this))
        }
    }

    private fun selectPlan(planId: String) {
        // Tapping the plan already requested does nothing, so onSelectPlan is not fired again for
        // it.
        if (selectedPlanId == planId) return
        selectedPlanId = planId
        // The caller is notified before the repaint; the repaint uses the new selectedPlanId.
        onSelectPlan(planId)
        applySelection()
    }

    // Each call resolves a fresh presentation. Rows whose planId equals its selectedProduct get a
    // 1.67dp border in the selected color, and all others get 0.67dp. If no product resolves,
    // every row gets the thin border. A new foreground drawable is built per row on each call.
    private fun applySelection() {
        val presentation = presentation()
        val selectedPlan = presentation.selectedProduct?.planId
        rowRefs.forEach { ref ->
            val selected = ref.product.planId == selectedPlan
            ref.row.foreground = GradientDrawable().apply {
                cornerRadius = dp(20.3f).toFloat()
                setColor(0)
                setStroke(
                    dp(if (selected) 1.67f else 0.67f).coerceAtLeast(1),
                    if (selected) 0xFF1B6EB4.toInt() else 0xFFB1B1B1.toInt(),
                )
            }
        }
        updateCta(presentation)
    }

    // paymentInFlight and canPay are fixed constructor values, so the result changes only with
    // selectedPlanId and lifetimeRenewalAcknowledged.
    private fun presentation(): AndroidMembershipPaywallPresentation {
        return AndroidMembershipPaywallPresentation.resolve(
            products = products,
            requestedPlanId = selectedPlanId,
            hasAnyAutoRenewingSubscription = hasAnyAutoRenewingSubscription,
            lifetimeRenewalAcknowledged = lifetimeRenewalAcknowledged,
            paymentInFlight = paymentInFlight,
            canStartRealAlipay = canPay,
        )
    }

    // These three fields are set once by ctaBlock. Until then they are null, and updateCta skips
    // them.
    private var ctaButtonView: FrameLayout? = null
    private var ctaLabelView: TextView? = null
    private var lifetimeWarningView: TextView? = null

    private fun ctaBlock(): View {
        // Created with empty text. updateCta later sets it to presentation.ctaLabel.
        val label = context.paywallText("", 18.3f, 0xFF08335B.toInt(), 700).apply {
            gravity = Gravity.CENTER
        }
        ctaLabelView = label
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, null).apply {
                setColors(
                    intArrayOf(0x33FFFFFF, 0xFFF7FBFE.toInt(), 0xFFF7FBFE.toInt()),
                    floatArrayOf(0f, 0.37f, 1f),
                )
            }
            // The bottom padding adds the navigation-bar height so the button sits above the
            // system navigation area.
            setPadding(dp(29), dp(16.7f), dp(29), dp(10) + context.paywallNavigationBarHeightPx())
            // The warning's wording is fixed here. presentation.warningText decides only whether
            // it is shown.
            val warning = context.paywallText(
"购买永久会员不会自动取消已有订阅；原订阅仍会自动续费并继续扣费。",
                12.3f,
                0xFF6E3153.toInt(),
                500,
            ).apply {
                tag = "membership-lifetime-renewal-warning"
                // Hidden until updateCta finds a non-null warningText.
                visibility = View.GONE
                gravity = Gravity.CENTER
                maxLines = 3
                setLineSpacing(dp(2f).toFloat(), 1f)
                contentDescription = "购买永久会员不会自动取消已有订阅；原订阅仍会自动续费并继续扣费。，确认继续购买永久会员"
                setPadding(dp(8), dp(7), dp(8), dp(7))
                isClickable = true
                isFocusable = true
                setOnClickListener { acknowledgeLifetimeRenewal() }
            }
            lifetimeWarningView = warning
            addView(warning, lpMatchWrap().apply { bottomMargin = dp(8f) })
            addView(
                FrameLayout(context).apply {
                    paywallClipRounded(19f)
                    background = AngledGradientDrawable(
                        intArrayOf(0xFFB7B7FF.toInt(), 0xFFF5CEFF.toInt(), 0xFF8AC6FF.toInt()),
                        floatArrayOf(0.03f, 0.505f, 0.94f),
                        0f,
                        0.8f,
                        1f,
                        0.2f,
                        dp(19f).toFloat(),
                    )
                    // The elevation casts the button's shadow, and both shadow colors are set to
                    // the same value.
                    elevation = dp(4.5f).toFloat()
                    outlineSpotShadowColor = 0x400E5FC9
                    outlineAmbientShadowColor = 0x400E5FC9
                    addView(label, FrameLayout.LayoutParams(-1, -1))
                    contentDescription = "支付宝支付"
                    // No click listener is set here. updateCta attaches or clears it on every
                    // refresh.
                    isFocusable = true
                }.also { ctaButtonView = it },
                lpMatch(dp(53.7f)),
            )
        }
    }

    private fun acknowledgeLifetimeRenewal() {
        // Taps count only while the presentation says acknowledgement is required. Extra taps
        // after that do nothing.
        if (!presentation().requiresLifetimeRenewalAcknowledgement) return
        // The flag is set before the presentation is resolved again, so the new result already
        // sees the acknowledgement. Only the payment block is refreshed; row borders are left as
        // they are.
        lifetimeRenewalAcknowledged = true
        onAcknowledgeLifetimeRenewal()
        updateCta(presentation())
    }

    private fun updateCta(presentation: AndroidMembershipPaywallPresentation) {
        ctaLabelView?.text = presentation.ctaLabel
        lifetimeWarningView?.let { warning ->
            warning.visibility = if (presentation.warningText == null) View.GONE else View.VISIBLE
            warning.isEnabled = presentation.requiresLifetimeRenewalAcknowledgement
            warning.isClickable = presentation.requiresLifetimeRenewalAcknowledgement
        }
        ctaButtonView?.let { button ->
            button.alpha = if (presentation.canPay) 1f else 0.82f
            button.isEnabled = presentation.canPay
            button.isClickable = presentation.canPay
            val product = presentation.selectedProduct
            // A listener is attached only when a product resolved and canPay is true. It passes
            // the resolved product, not a lookup by selectedPlanId.
            button.setOnClickListener(
                if (product != null && presentation.canPay) {
                    View.OnClickListener { onPay(product) }
                } else {
                    null
                },
            )
        }
    }

    // Joins the title, price, detail and availability with "，", using "可购买" when no availability
    // label is set. For example, ("月卡", "¥9", "首月", null) gives "月卡，¥9，首月，可购买".
    private fun accessibilityDescription(product: AndroidMembershipProduct): String {
        return listOfNotNull(
            product.mainTitle,
            product.priceLabel,
            product.detailText,
            product.availabilityLabel ?: "可购买",
        ).joinToString("，")
    }

    // Gives a fixed size converted from dp, offset by left and top margins. With no gravity set,
    // the child is placed from the parent's top-left corner.
    private fun framePos(widthDp: Float, heightDp: Float, leftDp: Float, topDp: Float): FrameLayout.LayoutParams {
        return FrameLayout.LayoutParams(dp(widthDp), dp(heightDp)).apply {
            leftMargin = dp(leftDp)
            topMargin = dp(topDp)
        }
    }
}
