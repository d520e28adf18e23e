/*
 * An exception that carries which update safety failure occurred, with a message and an optional
 * cause.
 */
package ai.prileno.keyboard.app

class AppUpdateSafetyException(
    val failure: AppUpdateSafetyFailure,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
