/*
 * Binds an EmojiGridContent row list to a RecyclerView of plain TextViews, with one view type per
 * EmojiGridItem kind. spanSize reports that headers and the empty state fill all GRID_COLUMNS
 * while each emoji fills one. Emoji cells render entry.sequence for the current skin tone through
 * glyphRenderer and forward taps together with that tone. updateSkinTone changes the tone and
 * notifies every row with a payload, so emoji cells are redrawn without a full rebind.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.AkUi
import ai.prileno.keyboard.core.emoji.EmojiEntry
import ai.prileno.keyboard.core.emoji.EmojiSkinTone
import ai.prileno.keyboard.core.emoji.sequence
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

// Emoji grid: section headers and the empty state span the full row, emoji cells take one column.
internal class EmojiGridAdapter(
    private val content: EmojiGridContent,
    private val palette: AkUi.Palette,
    private val glyphRenderer: (String) -> CharSequence,
    initialSkinTone: EmojiSkinTone,
    private val onEmojiClick: (EmojiEntry, EmojiSkinTone) -> Unit,
    private val onEmojiLongClick: (EmojiEntry) -> Boolean,
    private val density: Float,
) : RecyclerView.Adapter<EmojiGridAdapter.TextViewHolder>() {
    /**
     * Mutable tone read by bindEmoji; after construction only updateSkinTone changes it.
     */
    private var skinTone: EmojiSkinTone = initialSkinTone

    class TextViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    val sectionPositions: Map<String, Int>
        get() = content.sectionPositions
    val emojiCount: Int
        get() = content.emojiCount

    override fun getItemCount(): Int = content.items.size

    override fun getItemViewType(position: Int): Int =
        when (content.items[position]) {
            is EmojiGridItem.Header -> VIEW_TYPE_HEADER
            is EmojiGridItem.Emoji -> VIEW_TYPE_EMOJI
            EmojiGridItem.Empty -> VIEW_TYPE_EMPTY
        }

    /**
     * Column span for the row at position: an emoji takes 1 of the GRID_COLUMNS (8) columns, while
     * a header or the empty row takes all 8.
     */
    fun spanSize(position: Int): Int =
        when (content.items[position]) {
            is EmojiGridItem.Emoji -> 1
            is EmojiGridItem.Header, EmojiGridItem.Empty -> GRID_COLUMNS
        }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): TextViewHolder {
        val textView = TextView(parent.context)
        when (viewType) {
            VIEW_TYPE_HEADER -> configureHeader(textView)
            VIEW_TYPE_EMOJI -> configureEmoji(textView)
            VIEW_TYPE_EMPTY -> configureEmpty(textView)
            else -> error("Unknown Emoji grid view type: $viewType")
        }
        return TextViewHolder(textView)
    }

    override fun onBindViewHolder(
        holder: TextViewHolder,
        position: Int,
    ) {
        when (val item = content.items[position]) {
            is EmojiGridItem.Header -> {
                holder.textView.text = item.title
                // Clearing the description lets accessibility services read the title text itself.
                holder.textView.contentDescription = null
            }
            is EmojiGridItem.Emoji -> bindEmoji(holder.textView, item.entry)
            EmojiGridItem.Empty -> {
                holder.textView.text = EMPTY_MESSAGE
                holder.textView.contentDescription = EMPTY_DESCRIPTION
            }
        }
    }

    fun updateSkinTone(tone: EmojiSkinTone) {
        if (skinTone == tone) return
        skinTone = tone
        // Notifies every row, headers included, with SKIN_TONE_PAYLOAD; the payload overload below
        // redraws only emoji cells for it.
        notifyItemRangeChanged(0, itemCount, SKIN_TONE_PAYLOAD)
    }

    override fun onBindViewHolder(
        holder: TextViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        val item = content.items[position]
        // Only the tone payload on an emoji row gets the partial rebind. Any other payload or row
        // type falls through to super, which calls the full onBindViewHolder.
        if (SKIN_TONE_PAYLOAD in payloads && item is EmojiGridItem.Emoji) {
            bindEmoji(holder.textView, item.entry)
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    private fun configureHeader(view: TextView) {
        view.layoutParams =
            RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(SECTION_HEADER_HEIGHT_DP),
            )
        view.textSize = 12f
        view.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        view.setTextColor(palette.KEYBOARD_MUTED)
        view.gravity = Gravity.CENTER_VERTICAL
        view.setPadding(dp(8), dp(4), dp(8), dp(2))
        view.includeFontPadding = false
    }

    @Suppress("ClickableViewAccessibility")
    private fun configureEmoji(view: TextView) {
        view.layoutParams =
            RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(CELL_HEIGHT_DP),
            )
        view.textSize = 24f
        view.gravity = Gravity.CENTER
        view.includeFontPadding = false
        view.isClickable = true
        view.background = null
    }

    private fun configureEmpty(view: TextView) {
        view.layoutParams =
            RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(EMPTY_STATE_HEIGHT_DP),
            )
        view.textSize = 14f
        view.gravity = Gravity.CENTER
        view.setTextColor(palette.KEYBOARD_MUTED)
    }

    private fun bindEmoji(
        view: TextView,
        entry: EmojiEntry,
    ) {
        // The tone is captured at bind time, so a tap reports the tone the cell was drawn with,
        // even if skinTone changes before the next rebind.
        val renderedTone = skinTone
        view.text = glyphRenderer(entry.sequence(renderedTone))
        view.contentDescription = entry.name
        view.setOnClickListener {
            onEmojiClick(entry, renderedTone)
        }
        // Only skin-tone base entries get a long-click listener. Others have it cleared, because a
        // recycled view may still hold one from a previous emoji.
        view.setOnLongClickListener(
            if (entry.skinToneBase) {
                View.OnLongClickListener {
                    onEmojiLongClick(entry)
                }
            } else {
                null
            },
        )
        view.isLongClickable = entry.skinToneBase
    }

    /**
     * Rounds dp to pixels: at density 2.75, CELL_HEIGHT_DP 42 gives 115.5 + 0.5 = 116 px.
     */
    private fun dp(value: Int): Int = (value * density + 0.5f).toInt()

    companion object {
        const val CELL_HEIGHT_DP = 42
        const val EMPTY_DESCRIPTION = "无匹配表情"
        private const val EMPTY_MESSAGE = "没有找到表情"
        const val EMPTY_STATE_HEIGHT_DP = 88
        const val GRID_COLUMNS = 8
        const val GRID_DESCRIPTION = "表情网格"
        const val SECTION_HEADER_HEIGHT_DP = 24
        private const val VIEW_TYPE_EMOJI = 2
        private const val VIEW_TYPE_EMPTY = 3
        private const val VIEW_TYPE_HEADER = 1
        // A private identity object, so only this adapter's updateSkinTone produces the payload
        // that triggers the partial rebind.
        private val SKIN_TONE_PAYLOAD = Any()
    }
}
