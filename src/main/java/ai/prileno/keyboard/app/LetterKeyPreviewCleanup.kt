/*
 * Hides one key preview by passing its stored handle back to the preview layer.
 */
package ai.prileno.keyboard.app

private class LetterKeyPreviewCleanup(
    private val layer: KeyboardKeyPreviewLayer,
    private val handle: KeyboardKeyPreviewLayer.Handle
) : Function0<Unit> {
    override fun invoke() {
        layer.hide(handle)
    }
}
