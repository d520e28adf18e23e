package ai.prileno.keyboard.app.productaction

/** Content of an appended final commit paired with its phase promotion. */
data class ProductAppendedFinalCommit(
    val content: ProductContentReference,
    val promotion: ProductPhasePromotion,
)
