/*
 * Shows a caller-owned, mutable list of draft replies as editable cards, placed between one fixed
 * header row and one fixed footer row. Adapter positions are one more than list indices, because
 * position 0 is always the header. Adding, replacing, moving and removing a reply each change the
 * list first, then notify the adapter with shifted positions, then call onDraftChanged. Reordering
 * starts either from an ItemTouchHelper drag, begun when the handle is touched, or from
 * accessibility actions on the handle, and both paths end in moveReply. Identity payloads let a
 * move refresh only the "回复 n" labels and leave the text being edited alone.
 */
package ai.prileno.keyboard.app

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * The replies list is changed in place and never copied, so the caller sees every edit, move and
 * removal directly.
 */
internal class InternalHelpReplyOverrideEditor(
    context: Context,
    private val replies: MutableList<InternalHelpReplyDraftReply>,
    header: View,
    footer: View,
    private val onDraftChanged: () -> Unit = {},
) : RecyclerView(context) {
    private val colors = AkUi.palette(context)
    // The empty-state card sits inside the header container, so it scrolls with the header and
    // needs no adapter position of its own.
    private val emptyState = AkUi.card(context, 18).apply {
        addView(
            AkUi.text(context, "还没有预设回复", 14f, colors.MUTED).apply {
                gravity = Gravity.CENTER
                setPadding(dp(16), dp(28), dp(16), dp(28))
            },
        )
    }
    // onCreateViewHolder returns this one instance for every header request. That works because
    // getItemCount always produces exactly one header position.
    private val headerHolder = FixedHolder(
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            addView(header)
            addView(emptyState)
        },
    )
    private val footerHolder = FixedHolder(
        footer.apply {
            // LayoutParams here resolves to RecyclerView.LayoutParams because the class extends
            // RecyclerView, and item roots need that type.
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        },
    )
    private val replyAdapter = ReplyAdapter()
    private val touchHelper: ItemTouchHelper
    val dragCallback: ItemTouchHelper.Callback

    init {
        setLayoutManager(LinearLayoutManager(context))
        setAdapter(replyAdapter)
        // With change animations off, payload rebinds reuse the same holder rather than
        // cross-fading a copy, so an EditText that has focus stays the same view.
        itemAnimator = DefaultItemAnimator().apply { supportsChangeAnimations = false }
        clipToPadding = false
        // The large top and bottom padding, together with clipToPadding = false, lets the first
        // and last rows scroll fully clear of whatever overlays those edges.
        setPadding(dp(24), dp(82), dp(24), dp(120))
        isVerticalScrollBarEnabled = false
        contentDescription = "预设帮回回复列表"
        dragCallback = object : ItemTouchHelper.Callback() {
            // Only rows that map to a list index get UP|DOWN flags. Header and footer get 0, and
            // swipe flags are always 0.
            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: ViewHolder,
            ): Int = makeMovementFlags(
                if (replyIndex(viewHolder) >= 0) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0,
                0,
            )

            // Header and footer rows never take part in a drag.
            override fun canDropOver(
                recyclerView: RecyclerView,
                current: ViewHolder,
                target: ViewHolder,
            ): Boolean = replyIndex(current) >= 0 && replyIndex(target) >= 0

            // Long-press dragging is off; the handle's touch listener is the only thing that
            // starts a drag.
            override fun isLongPressDragEnabled(): Boolean = false

            override fun isItemViewSwipeEnabled(): Boolean = false

            // replyIndex(target) is -1 for the header or footer, and moveReply then returns false.
            // The callback therefore returns true only when the list really changed.
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: ViewHolder,
                target: ViewHolder,
            ): Boolean = (viewHolder as? ReplyHolder)?.reply?.let { reply ->
                moveReply(reply.id, replyIndex(target))
            } ?: false

            // Keeps the dragged row under the finger after the swap. Moving down aligns its bottom
            // with the target's bottom; moving up aligns its top with the target's top. Example:
            // target end 500px, dragged height 120px, so the row is placed to start at 380px.
            // startAfterPadding is subtracted because the offset is measured from the padded
            // start.
            override fun onMoved(
                recyclerView: RecyclerView,
                viewHolder: ViewHolder,
                fromPos: Int,
                target: ViewHolder,
                toPos: Int,
                x: Int,
                y: Int,
            ) {
                val layout = recyclerView.layoutManager as LinearLayoutManager
                val helper = OrientationHelper.createVerticalHelper(layout)
                val targetOffset = if (fromPos < toPos) {
                    helper.getDecoratedEnd(target.itemView) -
                        helper.getDecoratedMeasurement(viewHolder.itemView)
                } else {
                    helper.getDecoratedStart(target.itemView)
                }
                layout.scrollToPositionWithOffset(toPos, targetOffset - helper.startAfterPadding)
            }

            override fun onSwiped(viewHolder: ViewHolder, direction: Int) = Unit
        }
        touchHelper = ItemTouchHelper(dragCallback)
        // The list may already hold replies when the view is built, so the card's visibility is
        // set before the first layout.
        updateEmptyState()
        touchHelper.attachToRecyclerView(this)
    }

    // New replies are capped at 100. After the add, the new reply's list index is size-1, so its
    // adapter position is size. Example: with 2 replies, adding one inserts at position 3, and the
    // footer moves to 4.
    fun addReply(text: String = "") {
        if (replies.size >= 100) return
        replies.add(InternalHelpReplyDraftReply.create(text))
        replyAdapter.notifyItemInserted(replies.size)
        updateEmptyState()
        onDraftChanged()
        scrollToPosition(replies.size)
    }

    // If the sizes are equal, texts are updated in place and ids are kept, so each row rebinds
    // with TEXT_PAYLOAD and its cursor survives. Otherwise every row is replaced with fresh
    // drafts, positions 1..previousSize are removed and the new range is inserted. In the
    // equal-size path, onDraftChanged fires only if some text differed.
    fun replaceReplies(texts: List<String>) {
        if (texts.size == replies.size) {
            var changed = false
            texts.forEachIndexed { index, text ->
                val reply = replies[index]
                if (reply.text != text) {
                    reply.text = text
                    replyAdapter.notifyItemChanged(index + 1, TEXT_PAYLOAD)
                    changed = true
                }
            }
            if (changed) onDraftChanged()
            return
        }
        val next = texts.map(InternalHelpReplyDraftReply::create)
        val previousSize = replies.size
        replies.clear()
        replies.addAll(next)
        if (previousSize > 0) replyAdapter.notifyItemRangeRemoved(1, previousSize)
        if (replies.isNotEmpty()) replyAdapter.notifyItemRangeInserted(1, replies.size)
        updateEmptyState()
        onDraftChanged()
    }

    // The lookup is by reply id, not by adapter position, so it stays correct during drag
    // animations. It returns -1 for header, footer, or a recycled holder whose reply is null.
    internal fun replyIndex(holder: ViewHolder): Int {
        val reply = (holder as? ReplyHolder)?.reply ?: return -1
        return replies.indexOfFirst { it.id == reply.id }
    }

    // from and to are list indices. Every row between them gets a new number, so the whole
    // inclusive span is re-labelled. Example: moving index 3 to 1 refreshes positions 2..4 (start
    // 2, count 3).
    internal fun moveReply(id: Long, to: Int): Boolean {
        val from = replies.indexOfFirst { it.id == id }
        if (from < 0 || to < 0 || to >= replies.size || from == to) return false
        replies.add(to, replies.removeAt(from))
        replyAdapter.notifyItemMoved(from + 1, to + 1)
        replyAdapter.notifyItemRangeChanged(
            minOf(from, to) + 1,
            abs(from - to) + 1,
            ORDINAL_PAYLOAD,
        )
        onDraftChanged()
        return true
    }

    // Rows after the removed one shift up by one, and their numbers change. Example: removing
    // index 1 from 5 replies leaves 4, and positions 2..4 are refreshed (count 3). Nothing is
    // refreshed when the last reply is removed.
    private fun removeReply(reply: InternalHelpReplyDraftReply) {
        val index = replies.indexOfFirst { it.id == reply.id }
        if (index < 0) return
        replies.removeAt(index)
        replyAdapter.notifyItemRemoved(index + 1)
        if (index < replies.size) {
            replyAdapter.notifyItemRangeChanged(index + 1, replies.size - index, ORDINAL_PAYLOAD)
        }
        updateEmptyState()
        onDraftChanged()
    }

    private fun updateEmptyState() {
        emptyState.visibility = if (replies.isEmpty()) VISIBLE else GONE
    }

    private fun dp(value: Int) = with(AkUi) { context.dp(value) }

    private class FixedHolder(view: View) : ViewHolder(view)

    // Stable ids let RecyclerView match rows across moves and range changes. Header and footer use
    // fixed sentinel ids.
    private inner class ReplyAdapter : Adapter<ViewHolder>() {
        init {
            setHasStableIds(true)
        }

        // Position 0 is the header and the last position is the footer.
        override fun getItemCount(): Int = replies.size + 2

        /**
         * With no replies the count is 2, so position 0 is the header and position 1 is the
         * footer. Position 0 is tested first.
         */
        override fun getItemViewType(position: Int): Int = when (position) {
            0 -> HEADER
            itemCount - 1 -> FOOTER
            else -> REPLY
        }

        override fun getItemId(position: Int): Long = when (getItemViewType(position)) {
            HEADER -> Long.MIN_VALUE
            FOOTER -> Long.MIN_VALUE + 1
            else -> replies[position - 1].id
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = when (viewType) {
            HEADER -> headerHolder
            FOOTER -> footerHolder
            else -> ReplyHolder()
        }

        /**
         * The adapter position is passed through as the displayed number, so numbering starts at 1
         * for list index 0.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            (holder as? ReplyHolder)?.bind(replies[position - 1], position)
        }

        /**
         * A label-only refresh happens only when every payload is ORDINAL_PAYLOAD and the holder
         * still shows the same reply object. TEXT_PAYLOAD, an empty payload list, or a holder
         * showing another reply all fall back to a full bind, which does nothing for header and
         * footer.
         */
        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int,
            payloads: MutableList<Any>,
        ) {
            val replyHolder = holder as? ReplyHolder
            if (replyHolder != null && payloads.isNotEmpty()) {
                if (payloads.any { it !== ORDINAL_PAYLOAD }) {
                    onBindViewHolder(holder, position)
                } else if (replyHolder.reply === replies.getOrNull(position - 1)) {
                    replyHolder.bindOrdinal(position)
                } else {
                    onBindViewHolder(holder, position)
                }
            } else {
                onBindViewHolder(holder, position)
            }
        }

        /**
         * Clearing reply makes the text watcher, the delete button and the accessibility actions
         * ignore a holder that no longer shows any reply.
         */
        override fun onViewRecycled(holder: ViewHolder) {
            (holder as? ReplyHolder)?.reply = null
            super.onViewRecycled(holder)
        }
    }

    private inner class ReplyHolder :
        ViewHolder(AkUi.card(context, 18)) {
        /**
         * Null while recycled, and briefly during bind so that a programmatic setText is not
         * written back.
         */
        var reply: InternalHelpReplyDraftReply? = null
        private val ordinal = AkUi.text(context, "", 14f, colors.INK, Typeface.BOLD)
        private val editor = EditText(context)
        private val delete = ImageButton(context).apply {
            setImageResource(R.drawable.ic_keyboard_delete)
            setColorFilter(colors.DANGER)
            background = null
            setPadding(dp(10), dp(10), dp(10), dp(10))
            setOnClickListener { reply?.let(this@InternalHelpReplyOverrideEditor::removeReply) }
        }
        private val handle = TextView(context).apply {
            text = "☰"
            textSize = 22f
            setTextColor(colors.MUTED)
            gravity = Gravity.CENTER
            isFocusable = true
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            // The handle offers "move backward" unless the reply is first, and "move forward"
            // unless it is last. Example: with 3 replies, index 0 offers only forward and index 2
            // offers only backward. It reuses the scroll action ids.
            accessibilityDelegate = object : View.AccessibilityDelegate() {
                override fun onInitializeAccessibilityNodeInfo(
                    host: View,
                    info: AccessibilityNodeInfo,
                ) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    val index = replyIndex(this@ReplyHolder)
                    if (index > 0) {
                        info.addAction(
                            AccessibilityNodeInfo.AccessibilityAction(
                                AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD,
                                "向前移动",
                            ),
                        )
                    }
                    if (index in 0 until replies.lastIndex) {
                        info.addAction(
                            AccessibilityNodeInfo.AccessibilityAction(
                                AccessibilityNodeInfo.ACTION_SCROLL_FORWARD,
                                "向后移动",
                            ),
                        )
                    }
                }

                override fun performAccessibilityAction(
                    host: View,
                    action: Int,
                    args: Bundle?,
                ): Boolean {
                    val direction = when (action) {
                        AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> -1
                        AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> 1
                        else -> return super.performAccessibilityAction(host, action, args)
                    }
                    // moveReply rejects a target outside 0..lastIndex, so an action that is no
                    // longer valid returns false.
                    val current = reply ?: return false
                    val index = replyIndex(this@ReplyHolder)
                    return index >= 0 && moveReply(current.id, index + direction)
                }
            }
            // Returning false lets the handle still process the touch as usual after the drag has
            // started.
            setOnTouchListener { _, event ->
                if (
                    event.actionMasked == MotionEvent.ACTION_DOWN &&
                    replyIndex(this@ReplyHolder) >= 0
                ) {
                    touchHelper.startDrag(this@ReplyHolder)
                }
                false
            }
        }

        init {
            (itemView as LinearLayout).apply {
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                    .apply { bottomMargin = dp(10) }
                setPadding(dp(14), dp(12), dp(14), dp(14))
                addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        addView(ordinal, LinearLayout.LayoutParams(0, dp(44), 1f))
                        addView(delete, LinearLayout.LayoutParams(dp(44), dp(44)))
                        addView(handle, LinearLayout.LayoutParams(dp(44), dp(44)))
                    },
                )
            }
            editor.apply {
                minLines = 3
                maxLines = 7
                textSize = 14f
                setTextColor(colors.INK)
                setHintTextColor(colors.MUTED_2)
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                gravity = Gravity.TOP or Gravity.START
                background = with(AkUi) { context.roundedDrawable(colors.SURFACE_3, 14, colors.LINE) }
                setPadding(dp(13), dp(11), dp(13), dp(11))
                filters = arrayOf(InputFilter.LengthFilter(4000))
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

                    // This returns early while bind is calling setText (reply is null) and for a
                    // reply already removed from the list. onDraftChanged fires only for a real
                    // text change.
                    override fun afterTextChanged(s: Editable?) {
                        val current = reply ?: return
                        if (replies.none { it === current }) return
                        val text = s?.toString().orEmpty()
                        if (current.text != text) {
                            current.text = text
                            onDraftChanged()
                        }
                    }
                })
            }
            (itemView as LinearLayout).addView(
                editor,
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(104)).apply {
                    topMargin = dp(8)
                },
            )
        }

        /**
         * setText is skipped when the same reply already shows the same text, so the cursor and
         * input state are not reset. If the same reply gets new text, its selection is kept,
         * clamped to the new length. Example: a cursor at 10 with new text of length 6 ends at 6.
         */
        fun bind(value: InternalHelpReplyDraftReply, position: Int) {
            if (reply !== value || editor.text.toString() != value.text) {
                val selectionStart = if (reply === value) editor.selectionStart else -1
                val selectionEnd = if (reply === value) editor.selectionEnd else -1
                reply = null
                editor.setText(value.text)
                if (selectionStart >= 0 && selectionEnd >= 0) {
                    editor.setSelection(
                        selectionStart.coerceAtMost(editor.length()),
                        selectionEnd.coerceAtMost(editor.length()),
                    )
                }
            }
            reply = value
            bindOrdinal(position)
        }

        /**
         * position is the adapter position, that is list index + 1, and it labels the card and
         * every accessibility description.
         */
        fun bindOrdinal(position: Int) {
            ordinal.text = "回复 $position"
            editor.contentDescription = "预设帮回回复 $position"
            editor.hint = "输入第 $position 条回复"
            delete.contentDescription = "删除预设回复 $position"
            handle.contentDescription = "拖动预设回复 $position"
        }
    }

    // The payload markers are plain objects compared by identity (=== and !==), so only these
    // exact instances select the partial rebind.
    private companion object {
        const val HEADER = 0
        const val FOOTER = 1
        const val REPLY = 2
        val ORDINAL_PAYLOAD = Any()
        val TEXT_PAYLOAD = Any()
    }
}
