/*
 * Helper functions that turn deck metrics into deck geometry. pageRows supplies the labels and
 * rowBands stacks the four vertical bands. The three row builders choose cap widths and gaps,
 * always one gap fewer than caps, and pass them to allocateRow. allocateRow centres the caps and
 * splits each gap into contiguous hit areas. requireValidPlan then checks that the assembled plan
 * tiles the deck in both directions.
 */
@file:JvmName("KeyboardDeckGeometryPlanKt")

package ai.prileno.keyboard.app

internal fun pageRows(
    page: KeyboardPage,
    presentation: KeyboardSymbolPagePresentation?,
): List<List<String>> =
    when (page) {
        KeyboardPage.Alphabet -> listOf(
            "qwertyuiop".map(Char::toString),
            "asdfghjkl".map(Char::toString),
            "zxcvbnm".map(Char::toString),
        )
        KeyboardPage.Numbers,
        KeyboardPage.Symbols,
        -> requireNotNull(presentation).rows
    }

/**
 * Each band's hit height is its top spacing plus the face height, and its cap span starts after
 * that spacing and ends with the band. For example, first spacing 8, row spacing 10, surface 40
 * and shadow 2 give hit 0..50 with cap 8..50, then hit 50..102 with cap 60..102.
 */
internal fun rowBands(metrics: KeyboardDeckMetricsPx): List<KeyboardDeckRowBandPx> {
    val faceHeight = metrics.keySurfaceHeightPx + metrics.shadowBleedPx
    val hitHeights = listOf(
        metrics.firstRowTopSpacingPx + faceHeight,
        metrics.rowSpacingPx + faceHeight,
        metrics.rowSpacingPx + faceHeight,
        metrics.commandRowSpacingPx + faceHeight,
    )
    val capOffsets = listOf(
        metrics.firstRowTopSpacingPx,
        metrics.rowSpacingPx,
        metrics.rowSpacingPx,
        metrics.commandRowSpacingPx,
    )
    // The cursor holds the previous band's bottom, so bands stack from 0 with no gaps or overlaps.
    var cursor = 0
    return hitHeights.zip(capOffsets).map { (hitHeight, capOffset) ->
        val hitEnd = cursor + hitHeight
        KeyboardDeckRowBandPx(
            hitY = KeyboardPixelSpan(cursor, hitEnd),
            capY = KeyboardPixelSpan(cursor + capOffset, hitEnd),
        ).also { cursor = hitEnd }
    }
}

/**
 * Every cap takes the canonical width, and allocateRow centres whatever width is left over.
 */
internal fun centeredCharacterRow(
    labels: List<String>,
    deckWidthPx: Int,
    canonicalCapWidthPx: Int,
    metrics: KeyboardDeckMetricsPx,
    band: KeyboardDeckRowBandPx,
): KeyboardDeckRowGeometryPx =
    allocateRow(
        caps = labels.map { label ->
            CapSpec(id = label, widthPx = canonicalCapWidthPx, usesCanonicalCap = true)
        },
        gapsPx = List(labels.lastIndex) { metrics.characterGapPx },
        deckWidthPx = deckWidthPx,
        band = band,
    )

/**
 * Utility caps flank the labels, and the slack goes into the first and last gaps so the utility
 * caps sit at the insets.
 */
internal fun utilityCharacterRow(
    labels: List<String>,
    deckWidthPx: Int,
    canonicalCapWidthPx: Int,
    metrics: KeyboardDeckMetricsPx,
    band: KeyboardDeckRowBandPx,
    modifierId: String?,
): KeyboardDeckRowGeometryPx {
    // Alphabet pages pass no presentation, so the first cap falls back to "shift".
    val firstId = modifierId ?: "shift"
    val caps = listOf(CapSpec(firstId, metrics.utilityCapWidthPx, false)) +
        labels.map { label -> CapSpec(label, canonicalCapWidthPx, true) } +
        CapSpec("backspace", metrics.utilityCapWidthPx, false)
    val gaps = MutableList(labels.size + 1) { metrics.characterGapPx }
    val available = deckWidthPx - metrics.outerInsetPx * 2
    // For example, a 1080 deck with inset 10, utility 150, cap 94, gap 12 and seven labels gives
    // 1060 - 958 - 96 = 6. That splits 3 and 3, and allocateRow then centres with 10 on each side.
    val extraGap = available - caps.sumOf(CapSpec::widthPx) - gaps.sum()
    require(extraGap >= 0) { "Unsupported deck width: $deckWidthPx" }
    val leading = extraGap / 2
    gaps[0] += leading
    gaps[gaps.lastIndex] += extraGap - leading
    return allocateRow(caps, gaps, deckWidthPx, band)
}

/**
 * The space cap starts at width 0 as a placeholder, then absorbs all width left inside the insets
 * so the row spans them exactly.
 */
internal fun commandRow(
    page: KeyboardPage,
    deckWidthPx: Int,
    canonicalCapWidthPx: Int,
    metrics: KeyboardDeckMetricsPx,
    band: KeyboardDeckRowBandPx,
    bottomCharacters: KeyboardSymbolBottomCharacters?,
): KeyboardDeckRowGeometryPx {
    val baseCaps = when (page) {
        KeyboardPage.Alphabet -> listOf(
            CapSpec("123", metrics.utilityCapWidthPx, false),
            CapSpec("emoji", metrics.utilityCapWidthPx, false),
            CapSpec("，", canonicalCapWidthPx, false),
            CapSpec("space", 0, false),
            CapSpec("language", canonicalCapWidthPx, false),
            CapSpec("return", metrics.returnCapWidthPx, false),
        )
        KeyboardPage.Numbers,
        KeyboardPage.Symbols,
        -> requireNotNull(bottomCharacters).let { characters ->
            listOf(
                CapSpec("letters", metrics.symbolLettersCapWidthPx, false),
                CapSpec(characters.left, canonicalCapWidthPx, true),
                CapSpec("space", 0, false),
                CapSpec(characters.right, canonicalCapWidthPx, true),
                CapSpec("return", metrics.returnCapWidthPx, false),
            )
        }
    }
    val gaps = MutableList(baseCaps.lastIndex) { metrics.commandGapPx }
    val available = deckWidthPx - metrics.outerInsetPx * 2
    val spaceWidth = available - baseCaps.sumOf(CapSpec::widthPx) - gaps.sum()
    // Space must end up strictly positive, because allocateRow rejects zero-width caps.
    require(spaceWidth > 0) { "Unsupported deck width: $deckWidthPx" }
    val caps = baseCaps.map { cap ->
        if (cap.id == "space") cap.copy(widthPx = spaceWidth) else cap
    }
    return allocateRow(caps, gaps, deckWidthPx, band)
}

/**
 * Places caps left to right, with the leftover deck width split floor-half before and the rest
 * after.
 */
private fun allocateRow(
    caps: List<CapSpec>,
    gapsPx: List<Int>,
    deckWidthPx: Int,
    band: KeyboardDeckRowBandPx,
): KeyboardDeckRowGeometryPx {
    require(caps.isNotEmpty())
    require(gapsPx.size == caps.lastIndex)
    caps.forEach { require(it.widthPx > 0) }
    gapsPx.forEach { require(it >= 0) }
    val contentWidth = caps.sumOf(CapSpec::widthPx) + gapsPx.sum()
    val extraGap = deckWidthPx - contentWidth
    require(extraGap >= 0) { "Unsupported deck width: $deckWidthPx" }
    val leading = extraGap / 2
    val trailing = extraGap - leading

    var cursor = leading
    val capSpans = caps.mapIndexed { index, cap ->
        val span = KeyboardPixelSpan(cursor, cap.widthPx + cursor)
        // The last cap has no following gap, so getOrElse adds 0.
        cursor = span.endExclusivePx + gapsPx.getOrElse(index) { 0 }
        span
    }
    // Confirms the caps, gaps and both margins add up to the deck width.
    require(cursor + trailing == deckWidthPx)
    // Hit areas split each gap between neighbouring caps; the outer cells reach the deck edges.
    val cells = caps.mapIndexed { index, cap ->
        val capX = capSpans[index]
        val hitStart = if (index == 0) {
            0
        } else {
            // The left neighbour gets the floor half of the gap and this cell gets the rest. A
            // 13-pixel gap therefore gives 6 and 7, leaving no pixel unclaimed.
            capX.startPx - (gapsPx[index - 1] - gapsPx[index - 1] / 2)
        }
        // The last cell's hit area extends over the trailing margin to the deck edge, just as the
        // first cell's starts at 0.
        val hitEnd = if (index == caps.lastIndex) {
            deckWidthPx
        } else {
            capX.endExclusivePx + gapsPx[index] / 2
        }
        KeyboardDeckCellGeometryPx(
            id = cap.id,
            hitX = KeyboardPixelSpan(hitStart, hitEnd),
            capX = capX,
            usesCanonicalCap = cap.usesCanonicalCap,
        )
    }
    return KeyboardDeckRowGeometryPx(
        band = band,
        cells = cells,
    )
}

/**
 * Checks that each row's hit areas run contiguously from 0 to the deck width, that caps lie inside
 * their hit areas, and that the bands stack without gaps.
 */
internal fun requireValidPlan(plan: KeyboardDeckGeometryPx) {
    require(plan.rows.size == 4)
    require(plan.canonicalCapWidthPx > 0)
    plan.rows.forEach { row ->
        require(row.cells.isNotEmpty())
        require(row.cells.first().hitX.startPx == 0)
        row.cells.forEach { cell ->
            require(cell.hitX.widthPx > 0)
            require(cell.capX.widthPx > 0)
            require(cell.capX.startPx >= cell.hitX.startPx)
            require(cell.capX.endExclusivePx <= cell.hitX.endExclusivePx)
        }
        row.cells.zipWithNext().forEach { (left, right) ->
            require(left.hitX.endExclusivePx == right.hitX.startPx)
        }
        require(row.cells.last().hitX.endExclusivePx == plan.deckWidthPx)
        require(row.band.capY.widthPx > 0)
        require(row.band.capY.startPx >= row.band.hitY.startPx)
        require(row.band.capY.endExclusivePx <= row.band.hitY.endExclusivePx)
    }
    plan.rows.zipWithNext().forEach { (upper, lower) ->
        require(upper.band.hitY.endExclusivePx == lower.band.hitY.startPx)
    }
}
