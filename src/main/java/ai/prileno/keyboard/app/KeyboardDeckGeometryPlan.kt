/*
 * Computes the pixel layout of one four-row keyboard deck page. It derives one shared
 * character-cap width from the deck width. It gets the vertical row bands and each row's
 * horizontal cells from the top-level helpers, then validates the assembled plan before returning
 * it. Symbol presentation data is looked up only for non-alphabet pages. Its modifier label and
 * bottom characters feed the third row and the command row.
 */
package ai.prileno.keyboard.app

import kotlin.math.floor
import kotlin.math.min

internal object KeyboardDeckGeometryPlan {

    fun create(
        page: KeyboardPage,
        deckWidthPx: Int,
        metrics: KeyboardDeckMetricsPx,
        symbolLanguage: KeyboardSymbolLanguage = KeyboardSymbolLanguage.Chinese,
    ): KeyboardDeckGeometryPx {
        require(deckWidthPx > 0)
        // The cap width is the smaller of two fits, floored: ten caps with nine gaps, or seven
        // caps plus two utility caps with eight gaps. For example, width 1080, inset 10, gap 12
        // and utility 150 give 95.2 and 94.857, so the cap width is 94.
        val canonicalCapWidthPx = floor(
            min(
                (deckWidthPx - metrics.outerInsetPx * 2 - metrics.characterGapPx * 9) / 10.0,
                (
                    deckWidthPx -
                        metrics.outerInsetPx * 2 -
                        metrics.utilityCapWidthPx * 2 -
                        metrics.characterGapPx * 8
                    ) / 7.0,
            ),
        ).toInt()
        // A deck too narrow for either fit floors to zero or below and is rejected here.
        require(canonicalCapWidthPx > 0) { "Unsupported deck width: $deckWidthPx" }

        val bands = rowBands(metrics)
        val presentation = if (page == KeyboardPage.Alphabet) {
            null
        } else {
            KeyboardSymbolPagePlan.presentation(symbolLanguage, page)
        }
        val rows = pageRows(page, presentation)
        val plan = KeyboardDeckGeometryPx(
            page = page,
            deckWidthPx = deckWidthPx,
            canonicalCapWidthPx = canonicalCapWidthPx,
            rows = listOf(
                centeredCharacterRow(rows[0], deckWidthPx, canonicalCapWidthPx, metrics, bands[0]),
                centeredCharacterRow(rows[1], deckWidthPx, canonicalCapWidthPx, metrics, bands[1]),
                utilityCharacterRow(
                    rows[2],
                    deckWidthPx,
                    canonicalCapWidthPx,
                    metrics,
                    bands[2],
                    presentation?.modifierLabel,
                ),
                commandRow(
                    page,
                    deckWidthPx,
                    canonicalCapWidthPx,
                    metrics,
                    bands[3],
                    presentation?.bottomCharacters,
                ),
            ),
        )
        // The builders already reject widths that cannot fit, and this call also checks that the
        // assembled rows and bands tile the deck.
        requireValidPlan(plan)
        return plan
    }
}
