/*
 * Turns a TemplateLayoutListState into a flat list of rows and binds each row as a label, spinner
 * or template card inside a bare FrameLayout. submit stores the rows and the interaction flag,
 * then redraws everything. onBindViewHolder reads both fields on each bind, so a new flag takes
 * effect only through submit. spanSizeAt gives each position's width in grid spans for a span
 * lookup.
 */
package ai.prileno.keyboard.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Rounds to the nearest pixel: 12 dp at density 2.625 is 31.5, plus 0.5 gives 32.
 */
private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

/**
 * The rows of the template layout screen in one grid: template cards take one span each, every
 * other row (headers, notes, loading, failure, reset) takes the whole row. Tapping a card toggles
 * the template's hidden flag; the reset row and the failure row call their own callbacks.
 */
internal class TemplateLayoutGridAdapter(
    private val spanCount: Int,
    private val onToggleHidden: (templateId: String) -> Unit,
    private val onReset: () -> Unit,
    private val onRetry: () -> Unit,
) : RecyclerView.Adapter<TemplateLayoutGridAdapter.RowHolder>() {
    // The holder keeps no child views; each bind replaces the container's content.
    class RowHolder(val container: FrameLayout) : RecyclerView.ViewHolder(container)

    private var items: List<TemplateLayoutListItem> = emptyList()
    private var interactionsEnabled = false

    fun submit(state: TemplateLayoutListState) {
        items = items(state)
        interactionsEnabled = state.interactionsEnabled
        // Rebinds every row with no diffing, so any state change redraws the whole grid.
        notifyDataSetChanged()
    }

    // Throws for a position outside the current rows.
    fun itemAt(position: Int): TemplateLayoutListItem = items[position]

    // An out-of-range position counts as a full row.
    fun spanSizeAt(position: Int): Int = when (items.getOrNull(position)) {
        is TemplateLayoutListItem.VisibleTemplate, is TemplateLayoutListItem.HiddenTemplate -> 1
        else -> spanCount
    }

    override fun getItemCount(): Int = items.size

    // One view type serves all rows; the row's content is chosen at bind time.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder =
        RowHolder(FrameLayout(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val context = holder.container.context
        // A recycled container still holds the previous row's view, so it is emptied first.
        holder.container.removeAllViews()
        val view: View = when (val item = items[position]) {
            TemplateLayoutListItem.Loading -> ProgressBar(context)
            is TemplateLayoutListItem.Failure -> label(context, item.value).apply {
                isEnabled = interactionsEnabled
                setOnClickListener { onRetry() }
            }
            is TemplateLayoutListItem.VisibleEmpty -> label(context, if (item.hasAvailableTemplates) "已隐藏全部模板" else "平台暂无模板")
            TemplateLayoutListItem.AllHiddenWarning -> label(context, "已隐藏全部模板，键盘里将没有可用模板")
            TemplateLayoutListItem.VisibleHeader -> label(context, "键盘中显示的模板")
            is TemplateLayoutListItem.VisibleTemplate -> card(context, item.template.templateId, TemplateCardMetadata(
                displayName = "${item.template.emoji} ${item.template.displayName}",
                hidden = false,
                ordinal = position,
                itemCount = items.size,
                interactionsEnabled = interactionsEnabled,
            ))
            // Like the failure row, reset is a plain label acting as a button, disabled while
            // interactions are off.
            TemplateLayoutListItem.Reset -> label(context, "恢复默认").apply {
                isEnabled = interactionsEnabled
                setOnClickListener { onReset() }
            }
            is TemplateLayoutListItem.HiddenHeader -> label(context, "已隐藏（${item.count}）")
            TemplateLayoutListItem.HiddenEmpty -> label(context, "没有隐藏的模板")
            is TemplateLayoutListItem.HiddenTemplate -> card(context, item.template.templateId, TemplateCardMetadata(
                displayName = "${item.template.emoji} ${item.template.displayName}",
                hidden = true,
                ordinal = position,
                itemCount = items.size,
                interactionsEnabled = interactionsEnabled,
            ))
            is TemplateLayoutListItem.UnavailableNote -> label(context, "${item.count} 个模板暂时不可用")
        }
        // The child fills the width of its cell and wraps its height.
        holder.container.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun label(context: Context, text: String): TextView = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER_VERTICAL
        setPadding(context.dp(16), context.dp(12), context.dp(16), context.dp(12))
    }

    // Builds on label with centered text, a rounded background in the surface color, and half
    // opacity for hidden templates.
    private fun card(context: Context, templateId: String, metadata: TemplateCardMetadata): TextView =
        label(context, metadata.displayName).apply {
            gravity = Gravity.CENTER
            alpha = if (metadata.hidden) 0.5f else 1f
            background = GradientDrawable().apply {
                setColor(AkUi.palette(context).SURFACE)
                cornerRadius = context.dp(12).toFloat()
            }
            // The spoken description adds the shown or hidden state, since the dimming is only
            // visual.
            contentDescription = "${metadata.displayName}，${if (metadata.hidden) "已隐藏" else "显示中"}"
            // The metadata's ordinal is the adapter position among all rows, headers included, and
            // its itemCount is the total row count, not the number of templates.
            tag = metadata
            isEnabled = metadata.interactionsEnabled
            // Tapping passes only the id; the card does not change itself, and its look changes
            // only after a new state is submitted.
            setOnClickListener { onToggleHidden(templateId) }
        }

    companion object {
        /**
         * The rows for one surface: the visible surface lists the shown templates (or why there
         * are none) and the reset row; the hidden surface lists the hidden templates and how many
         * are unavailable.
         */
        fun items(state: TemplateLayoutListState): List<TemplateLayoutListItem> = when (val screen = state.screenState) {
            // Idle produces no rows at all.
            TemplateLayoutScreenState.Idle -> emptyList()
            TemplateLayoutScreenState.Loading -> listOf(TemplateLayoutListItem.Loading)
            is TemplateLayoutScreenState.Failed -> listOf(TemplateLayoutListItem.Failure(screen.message))
            is TemplateLayoutScreenState.Ready -> buildList {
                val editor = screen.editor
                when (state.surface) {
                    TemplateLayoutSurface.Visible -> {
                        // The warning comes first, above the header.
                        if (editor.hidesEveryAvailableTemplate) add(TemplateLayoutListItem.AllHiddenWarning)
                        add(TemplateLayoutListItem.VisibleHeader)
                        // The empty row and the template rows exclude each other, since forEach
                        // adds nothing for an empty list.
                        if (editor.visibleItems.isEmpty()) {
                            add(TemplateLayoutListItem.VisibleEmpty(hasAvailableTemplates = editor.availableItems.isNotEmpty()))
                        }
                        editor.visibleItems.forEach { add(TemplateLayoutListItem.VisibleTemplate(it)) }
                        // Reset appears only for a custom order or when some ids are hidden, with
                        // no comparison against the snapshot.
                        if (editor.canResetEverything) add(TemplateLayoutListItem.Reset)
                    }
                    TemplateLayoutSurface.Hidden -> {
                        // The count covers only hidden templates that are available; hidden ids of
                        // unavailable templates are not counted.
                        add(TemplateLayoutListItem.HiddenHeader(editor.hiddenAvailableItems.size))
                        if (editor.hiddenAvailableItems.isEmpty()) add(TemplateLayoutListItem.HiddenEmpty)
                        editor.hiddenAvailableItems.forEach { add(TemplateLayoutListItem.HiddenTemplate(it)) }
                        // Unavailable templates appear only as a count on the hidden surface and
                        // never get cards; 5 templates with 1 unpublished gives a note of 1.
                        if (editor.unavailableIntentCount > 0) add(TemplateLayoutListItem.UnavailableNote(editor.unavailableIntentCount))
                    }
                }
            }
        }
    }
}
