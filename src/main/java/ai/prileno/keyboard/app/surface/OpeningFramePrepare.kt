/*
 * When invoked with a finish callback, asks the fence's reporter to bind a generation start for
 * this lineage, cause and previous lineage. The delivery is then applied by
 * OpeningFrameDeliveryHandler, which calls finish.
 */
package ai.prileno.keyboard.app.surface

internal class OpeningFramePrepare(
    private val fence: OpeningOverlayController.OpeningAdoptionBindFence,
    private val lineage: OpeningAdoptionLineage,
    private val cause: OpeningAdoptionGenerationCause,
    private val previousLineage: OpeningAdoptionLineage?,
    private val controller: OpeningOverlayController,
) : (() -> Unit) -> Unit {
    override fun invoke(finish: () -> Unit) {
        fence.reporter.prepare(
            fence,
            OpeningGenerationBinder(lineage, cause, previousLineage),
            OpeningFrameDeliveryHandler(controller, fence, finish),
        )
    }
}
