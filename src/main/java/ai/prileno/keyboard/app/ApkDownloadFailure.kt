/*
 * Failure categories carried by ApkDownloadException; Canceled is the one thrown by
 * ApkDownloadCancellation.
 */
package ai.prileno.keyboard.app

internal enum class ApkDownloadFailure {
    InvalidMetadata,
    UnsafeUrl,
    TooManyRedirects,
    HttpStatus,
    InsufficientStorage,
    SizeMismatch,
    Canceled,
    Io,
}
