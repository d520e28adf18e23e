/*
 * One-method check on an OkHttp URL; may throw ApkDownloadException.
 */
package ai.prileno.keyboard.app

import okhttp3.HttpUrl

internal fun interface ApkDownloadUrlPolicy {
    @Throws(ApkDownloadException::class)
    fun validate(url: HttpUrl)
}
