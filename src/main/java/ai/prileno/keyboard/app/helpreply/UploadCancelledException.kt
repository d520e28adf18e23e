package ai.prileno.keyboard.app.helpreply

/**
 * Private at top level, so only this file can throw or catch it.
 */
private class UploadCancelledException : RuntimeException()
