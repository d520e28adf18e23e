package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.AkUi
import ai.prileno.keyboard.app.R
import ai.prileno.keyboard.app.helpreply.HelpReplyImageUploadState
import ai.prileno.keyboard.app.typing.FeatureHost
import ai.prileno.keyboard.app.typing.FeatureHostContext
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Builds the help-reply source area and its paste-mode header button. UI colors and the generating
 * state are read each time a view is built, so views must be rebuilt to reflect a change.
 */
internal class HelpReplyOverlayController(
    private val context: Context,
    private val featureHost: FeatureHost,
    private val isHelpReplyMode: () -> Boolean,
    private val keyUtilityBackground: () -> StateListDrawable
) {
    /**
     * Starts as BEFORE. Only the paste-mode button changes it, by toggling between modes.
     */
    internal var helpReplyPasteMode = HelpReplyPasteMode.BEFORE

    /**
     * Shows exactly one of three layouts, checked in this order: image tiles if any images are
     * selected, then the text card stack if text is present, otherwise the empty paste/upload
     * actions. Images therefore take priority over text.
     */
    private fun helpReplySourceField(hostContext: FeatureHostContext): View {
        val imageState = getHelpReplyImageSourceController().selection()
        if (imageState.images.isNotEmpty()) {
            // The revision and ordered id list are captured now so the drag callbacks can tell
            // whether the selection has changed since this view was built. Any import, removal or
            // reorder in between disables dragging on this stale view.
            val interactionRevision = imageState.sourceRevision
            val interactionImageIds = imageState.images.map { image -> image.payload.id }
            return LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(8), dp(4), dp(8), dp(4))
                background = helpReplyPassiveSourceBackground(hasSource = true)
                contentDescription = "已添加 ${imageState.images.size} 张图片"
                // 仅当图片选择与构建时一致时才允许拖动排序
                val reorderStrip = HelpReplyImageReorderStrip(
                    context = context,
                    canReorder = {
                        val state = getHelpReplyImageSourceController().selection()
                        isCurrentHelpReplyInteraction(hostContext) &&
                            !isHelpReplyGenerating() &&
                            !getHelpReplyImageSourceController().isImportInFlight &&
                            state.sourceRevision == interactionRevision &&
                            state.images.map { image -> image.payload.id } == interactionImageIds
                    },
                    onMove = { imageId, fromIndex, toIndex ->
                        val state = getHelpReplyImageSourceController().selection()
                        val canMove = isCurrentHelpReplyInteraction(hostContext) &&
                            !isHelpReplyGenerating() &&
                            !getHelpReplyImageSourceController().isImportInFlight &&
                            state.sourceRevision == interactionRevision &&
                            state.images.map { image -> image.payload.id } == interactionImageIds &&
                            state.images.getOrNull(fromIndex)?.payload?.id == imageId
                        if (canMove) getHelpReplyImageSourceController().move(imageId, toIndex)
                    }
                )
                // One tile per selected image, in selection order. The strip's callbacks check
                // positions against that same order.
                reorderStrip.submitTiles(
                    imageState.images.map { image ->
                        helpReplyImageTile(image, hostContext)
                    }
                )
                // The strip width grows by 50dp per image, so 3 images give 150dp. Each tile is
                // 43dp high.
                addView(
                    reorderStrip,
                    LinearLayout.LayoutParams(
                        dp(imageState.images.size * 50),
                        dp(43)
                    )
                )
                // The add button appears only below 3 images and never during generation. With 3
                // images the strip fills that slot.
                if (imageState.images.size < 3 && !isHelpReplyGenerating()) {
                    addView(
                        helpReplyAddImageButton(hostContext),
                        LinearLayout.LayoutParams(dp(43), dp(43))
                    )
                }
                // The zero-width, weight-1 spacer pushes the status text to the far end of the
                // row.
                addView(
                    View(context),
                    LinearLayout.LayoutParams(0, 1, 1f)
                )
                addView(
                    TextView(context).apply {
                        val failedImages = imageState.images.filter { image ->
                            image.upload is HelpReplyImageUploadState.Failed
                        }
                        // Failure takes precedence over uploading. A null assetIdsOrNull is shown
                        // as still uploading, even if some images have finished.
                        text = when {
                            failedImages.isNotEmpty() -> "点此重试"
                            imageState.assetIdsOrNull == null -> "上传中"
                            else -> "已就绪"
                        }
                        textSize = 12f
                        setTextColor(getUiColors().KEYBOARD_MUTED)
                        gravity = Gravity.CENTER
                        // The retry listener is attached only when something failed at build time
                        // and nothing is generating. Otherwise the label is plain text.
                        if (failedImages.isNotEmpty() && !isHelpReplyGenerating()) {
                            setHelpReplyInteractionClickListener(hostContext) { token ->
                                val currentState =
                                    getHelpReplyImageSourceController().selection()
                                // Checked again at click time, because uploads may have finished
                                // or been retried since this view was built. Only images that had
                                // already failed at build time count.
                                val stillFailed = currentState.images.any { image ->
                                    image.upload is HelpReplyImageUploadState.Failed &&
                                        image.payload.id in
                                            failedImages.map { failed -> failed.payload.id }
                                }
                                val isCurrent = isCurrentHelpReplyInteraction(token) &&
                                    !isHelpReplyGenerating()
                                // A retry is attempted only if the interaction token is still
                                // current and nothing is generating.
                                val retried = if (isCurrent && stillFailed) {
                                    getHelpReplyImageSourceController().retryFailedUploads()
                                } else {
                                    false
                                }
                                // The view is re-rendered only when a retry actually started, so a
                                // stale or no-op tap leaves the UI untouched.
                                if (retried) renderHelpReplyIfCurrent(token)
                            }
                        }
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
            }
        }
        val textState = currentHelpReplyTextSourceState()
        if (!textState.isEmpty) {
            return HelpReplyTextCardStackView(
                context = context,
                colors = HelpReplyTextCardStackColors(
                    isDark = getUiColors().isDark,
                    surface = getUiColors().KEY,
                    ink = getUiColors().KEYBOARD_INK,
                    muted = -12349464,
                    stroke = getUiColors().KEYBOARD_STROKE,
                    accent = getUiColors().ACCENT,
                    danger = getUiColors().DANGER,
                    transparent = getUiColors().TRANSPARENT
                ),
                canDeleteItem = { isCurrentHelpReplyInteraction(hostContext) && !isHelpReplyGenerating() },
                isGenerating = { isHelpReplyGenerating() },
                onClear = { clearHelpReplyTextSource(hostContext) }
            ).apply {
                // While generating, the card stack is dimmed to 42% and stops taking clicks and
                // focus. Per-item delete is also gated separately by canDeleteItem at the moment
                // of the tap.
                isEnabled = !isHelpReplyGenerating()
                isClickable = !isHelpReplyGenerating()
                isFocusable = !isHelpReplyGenerating()
                alpha = if (isHelpReplyGenerating()) 0.42f else 1f
                submitItems(textState.items)
            }
        }
        // The generating state is read once, so the enabled state, alpha, both actions and the
        // spinner all agree for this build.
        val disabled = isHelpReplyGenerating()
        return FrameLayout(context).apply {
            isEnabled = !disabled
            alpha = if (disabled) 0.42f else 1f
            background = helpReplySourceBackground(hasSource = false)
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(
                        helpReplyEmptySourceAction(
                            label = "粘贴TA的话",
                            iconRes = R.drawable.ic_keyboard_plus,
                            hostContext = hostContext,
                            enabled = !disabled
                        ) { token ->
                            pasteHelpReplySource(token)
                        },
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    )
                    addView(
                        View(context).apply {
                            // This is a decorative divider, so it is hidden from accessibility.
                            // The accent gradient fades from transparent at both ends to alpha 107
                            // of 255 in the middle.
                            importantForAccessibility =
                                View.IMPORTANT_FOR_ACCESSIBILITY_NO
                            background = GradientDrawable(
                                GradientDrawable.Orientation.TOP_BOTTOM,
                                intArrayOf(
                                    colorWithAlpha(getUiColors().ACCENT, 0),
                                    colorWithAlpha(getUiColors().ACCENT, 107),
                                    colorWithAlpha(getUiColors().ACCENT, 0)
                                )
                            )
                        },
                        LinearLayout.LayoutParams(dp(1), dp(30))
                    )
                    addView(
                        helpReplyEmptySourceAction(
                            label = "上传图片",
                            iconRes = R.drawable.ic_keyboard_photo,
                            hostContext = hostContext,
                            enabled = !disabled
                        ) { token ->
                            openHelpReplyImagePicker(token)
                        },
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    )
                },
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            // The spinner is overlaid at the end while generating, on top of the dimmed, disabled
            // actions.
            if (disabled) {
                addView(
                    ProgressBar(context, null, android.R.attr.progressBarStyleSmall).apply { isIndeterminate = true },
                    FrameLayout.LayoutParams(
                        dp(26),
                        dp(26),
                        Gravity.CENTER_VERTICAL or Gravity.END
                    ).apply { rightMargin = dp(12) }
                )
            }
        }
    }

    /**
     * The returned row gets its click listener only when enabled. A disabled row is neither
     * clickable nor focusable, so it ignores taps.
     */
    private fun helpReplyEmptySourceAction(
        label: String,
        iconRes: Int,
        hostContext: FeatureHostContext,
        enabled: Boolean,
        action: (FeatureHostContext) -> Unit
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            isEnabled = enabled
            isClickable = enabled
            isFocusable = enabled
            contentDescription = label
            if (enabled) setHelpReplyInteractionClickListener(hostContext, action)
            addView(
                ImageView(context).apply {
                    setImageResource(iconRes)
                    setColorFilter(getUiColors().KEYBOARD_MUTED)
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    //仅当iconRes等于R.drawable.ic_keyboard_plus时设置"添加来源"无障碍标签
                    contentDescription = when (iconRes) {
                        R.drawable.ic_keyboard_plus -> "添加来源"
                        else -> null
                    }
                },
                LinearLayout.LayoutParams(dp(18), dp(18)).apply { rightMargin = dp(6) }
            )
            addView(
                TextView(context).apply {
                    text = label
                    textSize = 14f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                    setTextColor(getUiColors().KEYBOARD_MUTED)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    isSingleLine = true
                    includeFontPadding = false
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }
    }
    /**
     * Returns null unless the host context is current, help-reply mode is on, there is text to
     * paste, and nothing is generating. The paste mode only matters for a text source.
     */
    internal fun helpReplyPasteModeHeaderAccessory(hostContext: FeatureHostContext): View? {
        return if (
            featureHost.isCurrent(hostContext) &&
            isHelpReplyMode() &&
            !currentHelpReplyTextSourceState().isEmpty &&
            !isHelpReplyGenerating()
        ) {
            helpReplyPasteModeButton(hostContext)
        } else {
            null
        }
    }

    /**
     * The content description and label show the mode as it was at build time. They are updated by
     * the re-render after each toggle.
     */
    private fun helpReplyPasteModeButton(hostContext: FeatureHostContext): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            contentDescription = "粘贴模式：${helpReplyPasteMode.title}"
            background = AkUi.buttonBackground(
                context = context,
                color = getUiColors().KEY,
                pressed = getUiColors().KEY_PRESSED,
                strokeColor = null
            )
            addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_keyboard_swap_horizontal)
                    setColorFilter(getUiColors().KEYBOARD_INK)
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                },
                LinearLayout.LayoutParams(dp(16), dp(16)).apply { rightMargin = dp(7) }
            )
            addView(
                TextView(context).apply {
                    text = helpReplyPasteMode.title
                    textSize = 14f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    setTextColor(getUiColors().KEYBOARD_INK)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            isClickable = true
            isFocusable = true
            //先切换粘贴模式，再通过renderHelpReplyIfCurrent重绘
            setHelpReplyInteractionClickListener(hostContext) {
                helpReplyPasteMode = helpReplyPasteMode.toggled()
                renderHelpReplyIfCurrent(hostContext)
            }
        }
    }

    /**
     * Opens the image picker through the same interaction-token click path as the empty-state
     * upload action.
     */
    private fun helpReplyAddImageButton(hostContext: FeatureHostContext): ImageButton {
        return ImageButton(context).apply {
            setImageResource(R.drawable.ic_keyboard_photo)
            setColorFilter(getUiColors().KEYBOARD_INK)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setPadding(dp(9), dp(9), dp(9), dp(9))
            background = keyUtilityBackground()
            contentDescription = "从相册添加图片"
            setHelpReplyInteractionClickListener(hostContext) { token ->
                openHelpReplyImagePicker(token)
            }
        }
    }

}
