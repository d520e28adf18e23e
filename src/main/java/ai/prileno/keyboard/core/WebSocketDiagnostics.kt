/*
 * Turns any Throwable into a WebSocketDiagnosticFailure built only from its class name, a code, an
 * HTTP status and retryability, so message text is never copied. Known ApiError subtypes get fixed
 * codes and a retryable flag; a server error may supply its own code, falling back to HTTP_ERROR
 * when the code is null or blank. Any other throwable becomes WEBSOCKET_FAILURE with no status.
 */
package ai.prileno.keyboard.core

/** Treats ApiError.Server.message and exception messages as non-diagnostic. */
fun Throwable.toWebSocketDiagnosticFailure(): WebSocketDiagnosticFailure = when (this) {
    is ApiError.AuthenticationRequired ->
        WebSocketDiagnosticFailure(
            errorClass = this::class.java.name,
            errorCode = "AUTHENTICATION_REQUIRED",
            httpStatus = statusCode,
            retryable = false,
        )
    is ApiError.UpgradeRequired ->
        WebSocketDiagnosticFailure(
            errorClass = this::class.java.name,
            errorCode = "UPGRADE_REQUIRED",
            httpStatus = statusCode,
            retryable = false,
        )
    is ApiError.Server ->
        WebSocketDiagnosticFailure(
            errorClass = this::class.java.name,
            errorCode = code?.takeIf(String::isNotBlank) ?: "HTTP_ERROR",
            httpStatus = statusCode,
            retryable = retryable,
        )
    is ApiError.Transport ->
        WebSocketDiagnosticFailure(
            errorClass = this::class.java.name,
            errorCode = "TRANSPORT_ERROR",
            retryable = true,
        )
    // Matched by equality rather than by type, and neither httpStatus nor retryable is set.
    ApiError.BadResponse ->
        WebSocketDiagnosticFailure(
            errorClass = this::class.java.name,
            errorCode = "BAD_RESPONSE",
        )
    else ->
        WebSocketDiagnosticFailure(
            errorClass = this::class.java.name,
            errorCode = "WEBSOCKET_FAILURE",
        )
}
