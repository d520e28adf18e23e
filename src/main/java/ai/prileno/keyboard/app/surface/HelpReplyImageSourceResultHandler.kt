/*
 * Turns an image import outcome into a toast: cancellation shows nothing, a failure shows its own
 * message with true, and an applied import picks one message from its counts.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.helpreply.HelpReplyImageImportResult

internal class HelpReplyImageSourceResultHandler(
    private val controller: HelpReplyOverlayController,
) : (HelpReplyImageImportResult) -> Unit {
    override fun invoke(result: HelpReplyImageImportResult) {
        when (result) {
            HelpReplyImageImportResult.Cancelled -> Unit
            is HelpReplyImageImportResult.Failed ->
                controller.showHelpReplyToast(result.message, true)

            is HelpReplyImageImportResult.Applied ->
                when {
                    // Branches are checked in order, so accepted 2 with rejected 1 gives the
                    // partial message, not the upload message.
                    result.acceptedCount > 0 && result.rejectedCount > 0 ->
                        controller.showHelpReplyToast("已添加 ${result.acceptedCount} 张，部分图片不可用")

                    result.acceptedCount > 0 ->
                        controller.showHelpReplyToast("图片正在上传")

                    // Reached only when nothing was accepted; with no duplicates either, the last
                    // branch passes true.
                    result.duplicateCount > 0 ->
                        controller.showHelpReplyToast("图片已添加过")

                    else ->
                        controller.showHelpReplyToast("没有可添加的图片", true)
                }
        }
    }
}
