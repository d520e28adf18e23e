/*
 * Holds the current image selection state and applies reducer mutations to it. Every public call
 * passes its mutation through apply, which stores and reports only the mutations that changed
 * something.
 */
package ai.prileno.keyboard.app.helpreply

internal class HelpReplyImageSourceGate(
    initialState: HelpReplyImageSelectionState,
    private val store: HelpReplyImageSelectionStore,
    private val onStateChanged: (HelpReplyImageSelectionState) -> Unit,
) {
    /**
     * This value changes only inside apply, so after any changed mutation it equals the last value
     * saved to the store. The initial value is never saved here.
     */
    var state: HelpReplyImageSelectionState = initialState
        private set

    fun append(payloads: List<HelpReplyImagePayload>): HelpReplyImageSelectionMutation =
        apply(HelpReplyImageSelectionReducer.appendMany(state, payloads))

    fun remove(imageId: String): HelpReplyImageSelectionMutation =
        apply(HelpReplyImageSelectionReducer.remove(state, imageId))

    fun move(imageId: String, targetIndex: Int): HelpReplyImageSelectionMutation =
        apply(HelpReplyImageSelectionReducer.move(state, imageId, targetIndex))

    fun beginUpload(imageId: String, requestId: String): HelpReplyImageSelectionMutation =
        apply(HelpReplyImageSelectionReducer.beginUpload(state, imageId, requestId))

    fun completeUpload(imageId: String, requestId: String, assetId: String): HelpReplyImageSelectionMutation =
        apply(HelpReplyImageSelectionReducer.completeUpload(state, imageId, requestId, assetId))

    fun failUpload(imageId: String, requestId: String, code: String, retryable: Boolean): HelpReplyImageSelectionMutation =
        apply(HelpReplyImageSelectionReducer.failUpload(state, imageId, requestId, code, retryable))

    fun clear(): HelpReplyImageSelectionMutation =
        apply(HelpReplyImageSelectionReducer.clear(state))

    /**
     * An unchanged mutation is returned untouched, so the store and listener see no write.
     * Otherwise the state is set first, then saved, then reported, so the callback reads the value
     * that was just persisted.
     */
    private fun apply(mutation: HelpReplyImageSelectionMutation): HelpReplyImageSelectionMutation {
        if (!mutation.changed) return mutation
        state = mutation.state
        store.save(state)
        onStateChanged(state)
        return mutation
    }
}
