/*
 * Names a failure by its error class and code, with HTTP status and retryability optional.
 */
package ai.prileno.keyboard.core

data class WebSocketDiagnosticFailure(
    val errorClass: String,
    val errorCode: String,
    val httpStatus: Int? = null,
    val retryable: Boolean? = null,
)
