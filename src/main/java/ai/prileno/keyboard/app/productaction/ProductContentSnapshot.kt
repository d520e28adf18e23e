/*
 * Binds a content reference to a lifecycle revision and an optional promotion id, and checks both
 * on construction.
 */
package ai.prileno.keyboard.app.productaction

data class ProductContentSnapshot(
    val content: ProductContentReference,
    val lifecycleRevision: Long,
    val promotionId: String? = null,
) {
    init {
        // A revision of 0 or below throws IllegalArgumentException, so revisions start at 1.
        require(lifecycleRevision >= 1)
        require(promotionId == null || promotionId.isNotBlank())
    }
}
