/*
 * Contract that turns a content URI into a prepared image, given its origin and a caller-supplied
 * id and dedupe key, and declares a preparation exception for failures.
 */
package ai.prileno.keyboard.app.helpreply

import android.net.Uri

internal interface HelpReplyImagePreparing {
    @Throws(HelpReplyImagePreparationException::class)
    fun prepare(
        uri: Uri,
        origin: HelpReplyImageOrigin,
        imageId: String,
        dedupeKey: String,
    ): PreparedHelpReplyImage
}
