/*
 * Holds the pixel layout of one keyboard page's deck and derives flat views over the cells in its
 * rows.
 */
package ai.prileno.keyboard.app

internal data class KeyboardDeckGeometryPx(
    val page: KeyboardPage,
    val deckWidthPx: Int,
    val canonicalCapWidthPx: Int,
    val rows: List<KeyboardDeckRowGeometryPx>,
) {
    val cellIds: List<String>
        get() = rows.flatMap { row -> row.cells.map(KeyboardDeckCellGeometryPx::id) }
    /**
     * Counts only the cells whose usesCanonicalCap is true, summed over every row.
     */
    val canonicalCellCount: Int
        get() = rows.sumOf { row -> row.cells.count(KeyboardDeckCellGeometryPx::usesCanonicalCap) }
}
