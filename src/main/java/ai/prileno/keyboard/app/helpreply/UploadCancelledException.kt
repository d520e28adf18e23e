package ai.prileno.keyboard.app.helpreply

/**
 * Thrown and caught inside the upload coordinator to end an upload that was cancelled.
 */
internal class UploadCancelledException : RuntimeException()
