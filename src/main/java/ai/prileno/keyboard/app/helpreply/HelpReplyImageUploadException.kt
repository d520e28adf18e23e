/*
 * Carries a failure code and whether the upload may be retried.
 */
package ai.prileno.keyboard.app.helpreply

internal class HelpReplyImageUploadException(
    val code: String,
    val retryable: Boolean,
) : RuntimeException(code)
