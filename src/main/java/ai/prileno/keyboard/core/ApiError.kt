/*
 * Defines the closed set of API failures; each case hands its detail text to Exception as the
 * message, so callers can branch with an exhaustive when or show the message.
 */
package ai.prileno.keyboard.core

sealed class ApiError(message: String) : Exception(message) {
    data class AuthenticationRequired(
        val statusCode: Int?,
        val detail: String,
    ) : ApiError(detail)

    /**
     * The target fields are nullable because ApiErrorMapper drops blank or out-of-range values.
     */
    data class UpgradeRequired(
        val statusCode: Int,
        val detail: String,
        val targetReleaseId: String?,
        val targetVersion: String?,
        val targetBuild: Long?,
        val configRevision: Long?,
    ) : ApiError(detail)

    data class Server(
        val statusCode: Int?,
        val code: String?,
        val detail: String,
        val retryable: Boolean?,
    ) : ApiError(detail)

    data class Transport(val detail: String) : ApiError(detail)

    data object BadResponse : ApiError("无法读取服务响应。")
}
