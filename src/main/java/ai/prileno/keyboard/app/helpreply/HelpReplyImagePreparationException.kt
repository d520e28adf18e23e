/*
 * An IOException subtype for an image that cannot be prepared, with an optional cause.
 */
package ai.prileno.keyboard.app.helpreply

import java.io.IOException

class HelpReplyImagePreparationException(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
