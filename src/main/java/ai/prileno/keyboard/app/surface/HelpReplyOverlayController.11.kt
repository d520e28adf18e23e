package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.AkUi
import ai.prileno.keyboard.app.HelpReplyGenerationUiState
import ai.prileno.keyboard.app.HelpReplyKeyboardToast
import ai.prileno.keyboard.app.HelpReplyToastStyle
import ai.prileno.keyboard.app.R
import ai.prileno.keyboard.app.helpreply.HelpReplyImageUploadState
import ai.prileno.keyboard.app.helpreply.HelpReplySelectedImage
import ai.prileno.keyboard.app.typing.FeatureHostContext
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

// Builds the views of the help reply keyboard overlay: image tiles, the template grid,
// the empty state, toasts and the template buttons.
class HelpReplyOverlayController(
    private val context: Context,
    private val openTemplateLayoutHandoff: (FeatureHostContext) -> Unit,
) {

    private var helpReplySourceIsOnboarding = false

    private var helpReplyOnboardingSpotlightDismissed = false

    private lateinit var helpReplyUiState: HelpReplyGenerationUiState

    private fun helpReplyImageTile(
        image: HelpReplySelectedImage,
        hostContext: FeatureHostContext,
    ): HelpReplyImageReorderStrip.Tile {
        val container = FrameLayout(context)
        val imageFrame = FrameLayout(context)
        // decodeFile yields null for a missing or undecodable file. A null path or a failed decode
        // falls back to the tinted photo icon.
        val preview = image.payload.thumbnailPath
            ?.let { path -> BitmapFactory.decodeFile(path) }
        imageFrame.addView(
            ImageView(context).apply {
                if (preview != null) {
                    setImageBitmap(preview)
                } else {
                    setImageResource(R.drawable.ic_keyboard_photo)
                    setColorFilter(uiColors.KEYBOARD_MUTED)
                }
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = "帮回图片"
                background = helpReplyPassiveSourceBackground(enabled = true)
            },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )
        // The spinner is drawn over the image only while that image is still uploading.
        if (image.upload is HelpReplyImageUploadState.Uploading) {
            imageFrame.addView(
                ProgressBar(context, null, android.R.attr.progressBarStyleSmall),
                FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER),
            )
        }
        container.addView(imageFrame, FrameLayout.LayoutParams(dp(43), dp(43), Gravity.START))
        val remove = ImageView(context).apply {
            setImageResource(R.drawable.ic_keyboard_close)
            setColorFilter(uiColors.ON_DARK)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            val padding = dp(4)
            setPadding(padding, padding, padding, padding)
            contentDescription = "删除图片"
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0xb8000000.toInt())
            }
            setHelpReplyInteractionClickListener(hostContext) {
                // Removal goes by payload id, not by position, so it is unaffected by reordering.
                helpReplyImageSourceController.remove(image.payload.id)
            }
        }
        // The 18dp remove button sits 25dp from the start. That puts its end at 43dp, flush with
        // the image frame's end edge, and it overlaps the image's top corner.
        container.addView(remove, FrameLayout.LayoutParams(dp(18), dp(18), Gravity.START or Gravity.TOP).apply {
            leftMargin = dp(25)
        })
        // Only the image frame is given as the target. The remove button is listed separately
        // under controls.
        return HelpReplyImageReorderStrip.Tile(
            id = image.payload.id,
            container = container,
            target = imageFrame,
            controls = listOf(remove),
        )
    }

    private fun helpReplyGridUtilityFrame(
        hostContext: FeatureHostContext,
        onFirstTemplateForOnboarding: (View) -> Unit = {},
    ): FrameLayout {
        return FrameLayout(context).apply {
            addView(
                helpReplyGridUtilityRow(hostContext, onFirstTemplateForOnboarding),
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
            )
        }
    }

    private fun helpReplyGridUtilityRow(
        hostContext: FeatureHostContext,
        onFirstTemplateForOnboarding: (View) -> Unit = {},
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.TOP
            addView(
                helpReplyMainPanel(hostContext, onFirstTemplateForOnboarding),
                LinearLayout.LayoutParams(0, dp(159), 1f).apply {
                    rightMargin = dp(9)
                },
            )
            addView(
                helpReplyUtilityColumn(hostContext),
                LinearLayout.LayoutParams(dp(54), dp(159)),
            )
        }
    }

    internal fun shouldShowHelpReplyOnboardingSpotlight(): Boolean {
        // The state checks come last. When the source is not onboarding, or the spotlight was
        // dismissed, the lateinit helpReplyUiState is never read. maxChars = 1 only tests that
        // some non-blank display source exists.
        return helpReplySourceIsOnboarding &&
            !helpReplyOnboardingSpotlightDismissed &&
            !helpReplyDisplaySource(maxChars = 1).isNullOrBlank() &&
            helpReplyUiState.toast == null &&
            !helpReplyUiState.isGenerating
    }

    private fun helpReplyMainPanel(
        hostContext: FeatureHostContext,
        onFirstTemplateForOnboarding: (View) -> Unit = {},
    ): View {
        val templates = helpReplyTemplatesForOverlay()
        // No templates means the empty state is shown instead of a grid, which also hides the
        // layout entry button.
        return if (templates.isEmpty()) {
            helpReplyTemplateEmptyState(hostContext)
        } else {
            // The grid is only built when the template list is non-empty. Row 0, column 0 is
            // therefore always a real template, which the onboarding callback relies on.
            helpReplyTemplateGrid(
                templates = templates,
                hostContext = hostContext,
                onFirstTemplateForOnboarding = onFirstTemplateForOnboarding,
            )
        }
    }

    private fun helpReplyTemplateEmptyState(hostContext: FeatureHostContext): View {
        val presentation = helpReplyTemplateEmptyPresentation()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(14), dp(8), dp(14), dp(8))
            addView(
                TextView(context).apply {
                    text = presentation.title
                    textSize = 15f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    setTextColor(uiColors.KEYBOARD_INK)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
            addView(
                TextView(context).apply {
                    text = presentation.detail
                    textSize = 11.5f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                    setTextColor(uiColors.KEYBOARD_MUTED)
                    gravity = Gravity.CENTER
                    maxLines = 2
                    includeFontPadding = false
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(5)
                },
            )
            // The settings button appears only when the presentation supplies an action label.
            presentation.actionLabel
                ?.let { label ->
                    addView(
                        TextView(context).apply {
                            text = label
                            contentDescription = "打开 App 回复模板设置"
                            textSize = 12.5f
                            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                            setTextColor(uiColors.ON_ACCENT)
                            gravity = Gravity.CENTER
                            setPadding(dp(14), 0, dp(14), 0)
                            background = AkUi.roundedDrawable(context, uiColors.ACCENT, 15)
                            isClickable = true
                            isFocusable = true
                            setHelpReplyInteractionClickListener(hostContext) { openTemplateLayoutHandoff(it) }
                        },
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(34)).apply {
                            topMargin = dp(10)
                        },
                    )
                }
        }
    }

    private fun helpReplyToastPanel(toast: HelpReplyKeyboardToast): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(
                TextView(context).apply {
                    text = toast.message
                    textSize = 13f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    setTextColor(
                        when {
                            // Only Info toasts in the dark theme use dark ink. Every other style
                            // and theme combination uses ON_DARK.
                            toast.style == HelpReplyToastStyle.Info && uiColors.isDark -> 0xff171c24.toInt()
                            else -> uiColors.ON_DARK
                        },
                    )
                    gravity = Gravity.CENTER
                    maxLines = 2
                    ellipsize = android.text.TextUtils.TruncateAt.END
                    setPadding(dp(12), 0, dp(12), 0)
                    background = helpReplyToastBackground(toast.style)
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32)).apply {
                    // The width is capped at 280dp but keeps 18dp clear on each side of narrow
                    // screens. A 300dp-wide display gives min(280, 264) = 264dp. Text beyond two
                    // lines is ellipsized.
                    width = minOf(dp(280), context.resources.displayMetrics.widthPixels - dp(36))
                },
            )
        }
    }

    private fun helpReplyTemplateGrid(
        templates: List<TemplateChoice>,
        hostContext: FeatureHostContext,
        onFirstTemplateForOnboarding: (View) -> Unit = {},
    ): View {
        return ScrollView(context).apply {
            // Fills the viewport so a single short row still spans the panel height. Overscroll
            // shows only once the rows exceed it.
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    // Dims the whole grid while a reply is generating. The buttons below are also
                    // built disabled, so the fade is not the only guard.
                    alpha = if (isHelpReplyGenerating()) 0.42f else 1f
                    val selectedTemplateId = resolvedHelpReplyTemplateId(templates)
                    // One cell per template plus a trailing cell for the layout entry button.
                    val cells = (templates.indices.map { it } + listOf(templates.size)).chunked(HelpReplyTemplateColumns)
                    // With 4 templates and 3 columns, the cells [0,1,2,3,4] chunk into [0,1,2] and
                    // [3,4]. Index 4 equals templates.size and becomes the layout entry button.
                    cells.forEachIndexed { index, rowCells ->
                        addView(
                            LinearLayout(context).apply {
                                orientation = LinearLayout.HORIZONTAL
                                gravity = Gravity.CENTER_VERTICAL
                                repeat(HelpReplyTemplateColumns) { column ->
                                    val cellIndex = rowCells.getOrNull(column)
                                    // A null cellIndex fills the gaps of a short last row with a
                                    // blank view. Every row then keeps 3 equal-weight cells and
                                    // the same column widths.
                                    val child = when {
                                        cellIndex == null -> View(context)
                                        cellIndex == templates.size -> helpReplyTemplateLayoutEntryButton(
                                            enabled = !isHelpReplyGenerating(),
                                            hostContext = hostContext,
                                        )
                                        else -> helpReplyTemplateButton(
                                            template = templates[cellIndex],
                                            selected = templates[cellIndex].id == selectedTemplateId,
                                            enabled = !isHelpReplyGenerating(),
                                            hostContext = hostContext,
                                        ).also { button ->
                                            if (index == 0 && column == 0) onFirstTemplateForOnboarding(button)
                                        }
                                    }
                                    addView(
                                        child,
                                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                                            // There is a 5dp gap between cells and none after the
                                            // last column, so the row's right edge stays aligned.
                                            rightMargin = if (column == HelpReplyTemplateColumns - 1) 0 else dp(5)
                                        },
                                    )
                                }
                            },
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(43)).apply {
                                // Rows are separated by 8dp, with no trailing margin under the
                                // final row.
                                bottomMargin = if (index == cells.lastIndex) 0 else dp(8)
                            },
                        )
                    }
                },
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
        }
    }

    private fun helpReplyTemplateButton(
        template: TemplateChoice,
        selected: Boolean,
        enabled: Boolean,
        hostContext: FeatureHostContext,
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            // Screen readers announce the template by its display name rather than the emoji.
            contentDescription = template.displayName
            isEnabled = enabled
            setPadding(dp(5), 0, dp(5), 0)
            background = helpReplyTemplateBackground(selected)
            isClickable = enabled
            isFocusable = enabled
            addView(
                TextView(context).apply {
                    text = template.emoji
                    textSize = 14f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                    setTextColor(uiColors.KEYBOARD_INK)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    isSingleLine = true
                    includeFontPadding = false
                },
                LinearLayout.LayoutParams(dp(18), ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    rightMargin = dp(5)
                },
            )
            addView(
                TextView(context).apply {
                    text = template.displayName
                    textSize = 14f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                    setTextColor(uiColors.KEYBOARD_INK)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    isSingleLine = true
                    // Long names shrink in 1sp steps from 14sp down to 11sp to stay on one line.
                    setAutoSizeTextTypeUniformWithConfiguration(
                        11,
                        14,
                        1,
                        TypedValue.COMPLEX_UNIT_SP,
                    )
                    includeFontPadding = false
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f),
            )
            if (enabled) {
                // Returning false leaves the event unconsumed, so the click and long-click
                // listeners still fire after the press handling.
                setOnTouchListener { _, event ->
                    handleHelpReplyTemplatePress(hostContext, event.actionMasked)
                    false
                }
                setHelpReplyInteractionClickListener(hostContext) {
                    selectHelpReplyTemplate(template, hostContext = it)
                }
                // A long press selects the same template, but with the "multiple" intensity
                // override instead of the default.
                setHelpReplyInteractionLongClickListener(hostContext) {
                    selectHelpReplyTemplate(template, intensityNameOverride = "multiple", it)
                }
            } else {
                // The disabled branch drops any listeners, so a reused or rebuilt view cannot
                // react.
                setOnTouchListener(null)
                setOnClickListener(null)
                setOnLongClickListener(null)
            }
            // This is set again after the listeners because View.setOnClickListener marks the view
            // clickable, even when given null.
            isClickable = enabled
            isFocusable = enabled
        }
    }

    private fun helpReplyTemplateLayoutEntryButton(
        enabled: Boolean,
        hostContext: FeatureHostContext,
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            contentDescription = "打开 App 调整模板顺序"
            isEnabled = enabled
            setPadding(dp(5), 0, dp(5), 0)
            background = helpReplyTemplateLayoutEntryBackground()
            isClickable = enabled
            isFocusable = enabled
            addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_keyboard_swap_vertical)
                    setColorFilter(uiColors.KEYBOARD_MUTED)
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    // The icon is skipped by accessibility. The button's own content description
                    // already names the action.
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                LinearLayout.LayoutParams(dp(17), dp(17)).apply {
                    rightMargin = dp(5)
                },
            )
            addView(
                TextView(context).apply {
                    text = "调整顺序"
                    textSize = 14f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                    setTextColor(uiColors.KEYBOARD_MUTED)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    isSingleLine = true
                    setAutoSizeTextTypeUniformWithConfiguration(
                        11,
                        14,
                        1,
                        TypedValue.COMPLEX_UNIT_SP,
                    )
                    includeFontPadding = false
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f),
            )
            if (enabled) {
                setHelpReplyInteractionClickListener(hostContext) { openTemplateLayoutHandoff(it) }
            } else {
                setOnClickListener(null)
            }
        }
    }
}

/**
 * This drives both the chunking of cells into rows and the last-column margin check in the grid.
 */
private const val HelpReplyTemplateColumns = 3
