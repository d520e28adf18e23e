/*
 * Function object that passes its stored phase promotion to whichever reporter it is invoked with,
 * through observePhasePromotion.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.productaction.ProductPhasePromotion

internal class PhasePromotionSettler(
    private val promotion: ProductPhasePromotion,
) : (HelpReplyAdoptionReporter) -> Unit {

    override fun invoke(settle: HelpReplyAdoptionReporter) {
        settle.observePhasePromotion(promotion)
    }
}
