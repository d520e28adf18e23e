/*
 * Checks an APK download URL before it is used. The URL must be HTTPS on port 443, carry no user
 * info and no fragment, and name a host from the set given at construction. The checks run in that
 * order, and the first one that fails throws ApkDownloadException with UnsafeUrl.
 */
package ai.prileno.keyboard.app

import okhttp3.HttpUrl

internal class HttpsApkDownloadUrlPolicy(allowedHosts: Set<String>) : ApkDownloadUrlPolicy {
    /**
     * Allowed hosts are normalized once here and each URL host in the same way, so both sides are
     * compared in one form.
     */
    private val normalizedAllowedHosts = allowedHosts.map(::normalizeHost).toSet()

    init {
        require(normalizedAllowedHosts.isNotEmpty()) {
            "at least one APK download host is required"
        }
    }

    @Throws(ApkDownloadException::class)
    override fun validate(url: HttpUrl) {
        val host = normalizeHost(url.host)
        val safeScheme = url.scheme == "https" && url.port == 443
        val safeCredentials = url.username.isEmpty() && url.password.isEmpty()
        val safeFragment = url.fragment == null
        if (!safeScheme) {
            throw ApkDownloadException(ApkDownloadFailure.UnsafeUrl, "APK URL must use HTTPS on port 443")
        }
        if (!safeCredentials) {
            throw ApkDownloadException(ApkDownloadFailure.UnsafeUrl, "APK URL must not contain user info")
        }
        if (!safeFragment) {
            throw ApkDownloadException(ApkDownloadFailure.UnsafeUrl, "APK URL must not contain a fragment")
        }
        if (host !in normalizedAllowedHosts) {
            throw ApkDownloadException(ApkDownloadFailure.UnsafeUrl, "APK download host is not allowed")
        }
    }
}
