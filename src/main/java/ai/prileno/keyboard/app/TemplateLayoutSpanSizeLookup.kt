package ai.prileno.keyboard.app

import androidx.recyclerview.widget.GridLayoutManager

/**
 * Span width per position comes entirely from the adapter's spanSizeAt.
 */
internal class TemplateLayoutSpanSizeLookup(
    private val gridAdapter: TemplateLayoutGridAdapter,
) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int =
        gridAdapter.spanSizeAt(position)
}
