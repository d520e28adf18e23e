/*
 * Bundles a final reconciliation with an optional promotion and optional host insertion text; only
 * code in this module can construct it.
 */
package ai.prileno.keyboard.app.productaction

class ProductFinalReconciliationResult internal constructor(
    val reconciliation: FinalReconciliation,
    val promotion: ProductPhasePromotion?,
    val hostInsertionText: String?,
)
