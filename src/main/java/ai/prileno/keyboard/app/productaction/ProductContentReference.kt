/*
 * Immutable content id and revision pair; phase defaults to Final.
 */
package ai.prileno.keyboard.app.productaction

data class ProductContentReference(
    val contentId: String,
    val revisionId: String,
    val phase: ProductContentPhase = ProductContentPhase.Final,
)
