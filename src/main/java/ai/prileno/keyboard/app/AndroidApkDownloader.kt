/*
 * Downloads a release APK into a staging directory, following redirects by hand so that every hop
 * passes the URL policy. While it streams, it checks the byte count against the expected size and
 * hashes the bytes. The public overloads all lead to the three-argument download. That method
 * validates the request, prepares the directory and checks free space, then loops over HTTP
 * requests until a 200 response is handed to streamBody. Any failure deletes the partial file, and
 * I/O errors become typed ApkDownloadException failures, reported as Canceled when the
 * cancellation flag is set.
 */
package ai.prileno.keyboard.app

import android.os.StatFs
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * allowedHosts only feeds the default urlPolicy. Free space comes from StatFs on the given
 * directory unless availableBytes is supplied.
 */
internal class AndroidApkDownloader internal constructor(
    private val updatesDir: File,
    allowedHosts: Set<String>,
    private val client: OkHttpClient = defaultClient(),
    private val availableBytes: (File) -> Long = { StatFs(it.absolutePath).availableBytes },
    private val urlPolicy: ApkDownloadUrlPolicy = HttpsApkDownloadUrlPolicy(allowedHosts),
) : AppUpdateApkDownloader {
    // Uses a fresh cancellation and a progress callback that does nothing.
    fun download(request: ApkDownloadRequest): ApkDownloadResult =
        download(request, ApkDownloadCancellation()) { _, _ -> }

    fun download(
        request: ApkDownloadRequest,
        cancellation: ApkDownloadCancellation,
    ): ApkDownloadResult = download(request, cancellation) { _, _ -> }

    override fun download(
        request: ApkDownloadRequest,
        cancellation: ApkDownloadCancellation,
        onProgress: (downloadedBytes: Long, expectedBytes: Long) -> Unit,
    ): ApkDownloadResult {
        validateRequest(request)
        ensureUpdatesDirectory()
        // The same release always maps to the same paths. For example, targetBuild 42 gives 42-<16
        // hex chars>.apk.part and 42-<16 hex chars>.apk.
        val identity = "${request.targetBuild}-${sha256(request.releaseId).take(16)}"
        val partialFile = File(updatesDir, "$identity.apk.part")
        val finalFile = File(updatesDir, "$identity.apk")
        // Clears any leftover partial file, so streaming always starts from an empty file.
        partialFile.delete()
        // Runs before any network traffic, so a full disk fails fast without opening a connection.
        ensureStorageAvailable(request.expectedSizeBytes)

        try {
            var currentUrl = request.downloadUrl.toHttpUrlOrNull()
                ?: throw ApkDownloadException(ApkDownloadFailure.UnsafeUrl, "APK download URL is invalid")
            var redirectCount = 0
            // Each pass sends one request. A redirect updates currentUrl and loops again, a 200
            // response returns from the method, and every other path throws.
            while (true) {
                // Runs on every pass, so the original URL is checked as well as each redirect
                // target.
                urlPolicy.validate(currentUrl)
                if (cancellation.isCanceled) {
                    throw ApkDownloadException(ApkDownloadFailure.Canceled, "APK download canceled")
                }
                // Accept-Encoding identity keeps the body as the raw APK bytes, so the declared
                // length and the streamed count can be compared with expectedSizeBytes.
                val httpRequest = Request.Builder()
                    .url(currentUrl)
                    .get()
                    .header(
                        "Accept",
                        "application/vnd.android.package-archive, application/octet-stream",
                    )
                    .header("Accept-Encoding", "identity")
                    .header("Cache-Control", "no-store")
                    .build()
                val call = client.newCall(httpRequest)
                // The finally block below detaches the call on every exit path, whether redirect,
                // success or exception.
                cancellation.attach(call)
                try {
                    call.execute().use { response ->
                        if (response.code in REDIRECT_STATUS_CODES) {
                            // With MAX_REDIRECTS at 3, three redirects are followed and a fourth
                            // redirect response fails.
                            if (redirectCount >= MAX_REDIRECTS) {
                                throw ApkDownloadException(
                                    ApkDownloadFailure.TooManyRedirects,
                                    "APK download exceeded $MAX_REDIRECTS redirects",
                                )
                            }
                            val location = response.header("Location")
                                ?: throw ApkDownloadException(
                                    ApkDownloadFailure.UnsafeUrl,
                                    "APK redirect is missing Location",
                                )
                            currentUrl = currentUrl.resolve(location)
                                ?: throw ApkDownloadException(
                                    ApkDownloadFailure.UnsafeUrl,
                                    "APK redirect URL is invalid",
                                )
                            urlPolicy.validate(currentUrl)
                            redirectCount += 1
                            // Leaves only the use block, which closes the redirect response before
                            // the loop issues the next request.
                            return@use
                        }
                        if (response.code != 200) {
                            throw ApkDownloadException(
                                ApkDownloadFailure.HttpStatus,
                                "APK download returned HTTP ${response.code}",
                            )
                        }
                        val body = response.body
                            ?: throw ApkDownloadException(
                                ApkDownloadFailure.Io,
                                "APK download response body is missing",
                            )
                        val declaredLength = body.contentLength()
                        // contentLength is -1 when the header is absent, so only a declared length
                        // is compared here. streamBody still enforces the exact count.
                        if (declaredLength >= 0 && declaredLength != request.expectedSizeBytes) {
                            throw ApkDownloadException(
                                ApkDownloadFailure.SizeMismatch,
                                "APK Content-Length does not match release metadata",
                            )
                        }
                        return streamBody(
                            bodyStream = body.byteStream(),
                            partFile = partialFile,
                            finalFile = finalFile,
                            expectedSizeBytes = request.expectedSizeBytes,
                            cancellation = cancellation,
                            onProgress = onProgress,
                        )
                    }
                } finally {
                    cancellation.detach(call)
                }
            }
        } catch (error: ApkDownloadException) {
            partialFile.delete()
            throw error
        } catch (error: IOException) {
            partialFile.delete()
            if (cancellation.isCanceled) {
                throw ApkDownloadException(ApkDownloadFailure.Canceled, "APK download canceled", error)
            }
            throw ApkDownloadException(ApkDownloadFailure.Io, "APK download failed", error)
        } catch (error: RuntimeException) {
            partialFile.delete()
            throw error
        }
    }

    private fun streamBody(
        bodyStream: InputStream,
        partFile: File,
        finalFile: File,
        expectedSizeBytes: Long,
        cancellation: ApkDownloadCancellation,
        onProgress: (Long, Long) -> Unit,
    ): ApkDownloadResult {
        var downloaded = 0L
        val digest = MessageDigest.getInstance("SHA-256")
        bodyStream.use { input ->
            partFile.outputStream().use { output ->
                val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
                while (true) {
                    if (cancellation.isCanceled) {
                        throw ApkDownloadException(ApkDownloadFailure.Canceled, "APK download canceled")
                    }
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    downloaded += read
                    // The check comes before the write, so an oversized response never puts more
                    // than expectedSizeBytes on disk.
                    if (downloaded > expectedSizeBytes || downloaded > MAX_APK_BYTES) {
                        throw ApkDownloadException(
                            ApkDownloadFailure.SizeMismatch,
                            "APK response exceeded its declared size",
                        )
                    }
                    output.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    onProgress(downloaded, expectedSizeBytes)
                }
                // Forces the written bytes to storage before the size check and the result are
                // produced.
                output.fd.sync()
            }
        }
        // Catches a body that ends early, such as 900 bytes received against 1000 expected.
        if (downloaded != expectedSizeBytes) {
            throw ApkDownloadException(
                ApkDownloadFailure.SizeMismatch,
                "APK byte count does not match release metadata",
            )
        }
        // sha256 is the lowercase hex digest of exactly the bytes written to partFile.
        return ApkDownloadResult(
            partFile = partFile,
            finalFile = finalFile,
            sizeBytes = downloaded,
            sha256 = digest.digest().toHex(),
        )
    }

    private fun validateRequest(request: ApkDownloadRequest) {
        if (request.releaseId.isBlank() || request.targetBuild <= 0L) {
            throw ApkDownloadException(ApkDownloadFailure.InvalidMetadata, "APK target identity is invalid")
        }
        // Accepts sizes from 1 byte up to 256 MiB, inclusive at both ends.
        if (request.expectedSizeBytes !in 1..MAX_APK_BYTES) {
            throw ApkDownloadException(
                ApkDownloadFailure.InvalidMetadata,
                "APK size must be between 1 and $MAX_APK_BYTES bytes",
            )
        }
    }

    private fun ensureUpdatesDirectory() {
        // Fails if the directory cannot be created, or if the path exists but is a regular file.
        if ((!updatesDir.exists() && !updatesDir.mkdirs()) || !updatesDir.isDirectory) {
            throw ApkDownloadException(
                ApkDownloadFailure.Io,
                "Unable to create APK update directory",
            )
        }
    }

    private fun ensureStorageAvailable(expectedSizeBytes: Long) {
        // Reserves room for two copies plus a 64 MiB margin. For example, a 100 MiB APK needs 264
        // MiB free. Because expected size is capped at 256 MiB, the product cannot overflow.
        val requiredBytes = expectedSizeBytes * 2L + MIN_FREE_RESERVE_BYTES
        if (availableBytes(updatesDir) < requiredBytes) {
            throw ApkDownloadException(
                ApkDownloadFailure.InsufficientStorage,
                "Insufficient storage for APK download and installation staging",
            )
        }
    }

    companion object {
        const val MAX_APK_BYTES = 256L * 1024L * 1024L
        const val MIN_FREE_RESERVE_BYTES = 64L * 1024L * 1024L
        const val MAX_REDIRECTS = 3

        private const val DOWNLOAD_BUFFER_BYTES = 64 * 1024
        private val REDIRECT_STATUS_CODES = setOf(301, 302, 303, 307, 308)

        /**
         * Automatic redirects are disabled, so redirect responses reach the loop above, where each
         * hop is validated and counted.
         */
        private fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
    }
}
