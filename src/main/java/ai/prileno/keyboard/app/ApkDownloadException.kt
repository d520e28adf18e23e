/*
 * IOException subclass that carries an ApkDownloadFailure category along with the message and
 * optional cause.
 */
package ai.prileno.keyboard.app

import java.io.IOException

internal class ApkDownloadException(
    val failure: ApkDownloadFailure,
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
