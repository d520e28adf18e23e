/*
 * A functional interface that downloads an update APK and reports progress as downloaded and total
 * byte counts.
 */
package ai.prileno.keyboard.app

internal fun interface AppUpdateApkDownloader {
  fun download(
    request: ApkDownloadRequest,
    cancellation: ApkDownloadCancellation,
    onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
  ): ApkDownloadResult
}
