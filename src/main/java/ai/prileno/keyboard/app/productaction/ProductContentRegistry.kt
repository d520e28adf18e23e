/*
 * Holds only the most recently published content snapshot; each publish replaces it and clear
 * empties it. The lifecycle overload reads the content and revision counter at call time, so
 * publishing right after a transition captures the new values.
 */
package ai.prileno.keyboard.app.productaction

internal class ProductContentRegistry {
    private var current: ProductContentSnapshot? = null

    fun publish(
        lifecycle: ProductContentLifecycle,
        promotionId: String? = null,
    ): ProductContentSnapshot {
        return publish(
            content = lifecycle.content,
            lifecycleRevision = lifecycle.productLifecycleRevision,
            promotionId = promotionId,
        )
    }

    fun publish(
        content: ProductContentReference,
        lifecycleRevision: Long,
        promotionId: String? = null,
    ): ProductContentSnapshot {
        // promotionId is the promotion id, or null when publishing without one, such as a preview.
        return ProductContentSnapshot(
            content = content,
            lifecycleRevision = lifecycleRevision,
            promotionId = promotionId,
        ).also { current = it }
    }

    /**
     * Null before any publish and after clear.
     */
    fun current(): ProductContentSnapshot? = current

    fun clear() {
        current = null
    }
}
