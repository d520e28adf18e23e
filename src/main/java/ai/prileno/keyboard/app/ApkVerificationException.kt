/*
 * IOException tagged with an ApkVerificationFailure kind, a message and an optional cause.
 */
package ai.prileno.keyboard.app

import java.io.IOException

class ApkVerificationException(
    val failure: ApkVerificationFailure,
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
