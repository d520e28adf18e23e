/*
 * Checks a downloaded APK part file against release metadata and the installed app, then renames
 * it to its final file. verifyAndPromote runs its checks in a fixed order: request metadata, file
 * presence, size, SHA-256, archive and installed-package inspection through ApkPackageInspector,
 * package name, version, upgrade, then signer. An ApkVerificationException or RuntimeException
 * raised along the way deletes the part file and is rethrown, with runtime ones wrapped as
 * InvalidMetadata. Promotion runs only after every check has passed, so a rejected download is
 * never moved to the final file.
 */
package ai.prileno.keyboard.app

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal class ApkVerifier(
  private val packageInspector: ApkPackageInspector,
) : AppUpdateApkVerifier {
  override fun verifyAndPromote(request: ApkVerificationRequest): VerifiedApk {
    val partFile = request.download.partFile
    try {
      validateMetadata(request)
      if (!partFile.isFile) fail(ApkVerificationFailure.MissingFile, "Downloaded APK part file is missing")

      // The length on disk must equal both the release size and the size the download reported;
      // for example, 1,000 bytes against 999 on either side fails.
      val actualSize = partFile.length()
      if (
        actualSize != request.expectedSizeBytes ||
        actualSize != request.download.sizeBytes
      ) {
        fail(ApkVerificationFailure.SizeMismatch, "Downloaded APK size does not match release metadata")
      }

      // Both expected hashes are normalized to trimmed lowercase hex, so case and surrounding
      // whitespace do not matter, and sha256 already yields lowercase hex.
      val expectedSha = normalizeSha256(request.expectedSha256)
      if (
        sha256(partFile) != expectedSha ||
        normalizeSha256(request.download.sha256) != expectedSha
      ) {
        fail(ApkVerificationFailure.HashMismatch, "Downloaded APK SHA-256 does not match release metadata")
      }

      // runCatching turns any exception thrown by the inspector into null, and that null becomes
      // UnreadablePackage.
      val archive = runCatching { packageInspector.inspectArchive(partFile) }.getOrNull()
        ?: fail(ApkVerificationFailure.UnreadablePackage, "Downloaded file is not a readable APK")
      val installed = runCatching {
        packageInspector.inspectInstalled(request.applicationId)
      }.getOrNull() ?: fail(ApkVerificationFailure.UnreadablePackage, "Current installed package metadata is unavailable")

      if (
        archive.packageName != request.applicationId ||
        installed.packageName != request.applicationId
      ) {
        fail(ApkVerificationFailure.PackageMismatch, "APK package name does not match the installed app")
      }
      if (archive.versionName != request.targetVersionName) {
        fail(ApkVerificationFailure.VersionNameMismatch, "APK versionName does not match the target release")
      }
      if (archive.versionCode != request.targetVersionCode) {
        fail(ApkVerificationFailure.VersionCodeMismatch, "APK versionCode does not match the target release")
      }
      // The new version must be strictly newer: an installed versionCode of 41 and an archive
      // versionCode of 41 is rejected as NotAnUpgrade.
      if (archive.versionCode <= installed.versionCode) {
        fail(ApkVerificationFailure.NotAnUpgrade, "APK versionCode must be newer than the installed app")
      }

      // singleOrNull yields null for zero signers and for several signers, so both cases fail
      // here.
      val archiveSigner = archive.signerSha256.singleOrNull()
        ?.let(::normalizeSha256)
        ?: fail(ApkVerificationFailure.SignerMismatch, "APK must have exactly one signer")
      val installedSigner = installed.signerSha256.singleOrNull()
        ?.let(::normalizeSha256)
        ?: fail(ApkVerificationFailure.SignerMismatch, "Installed app must have exactly one signer")
      // All four normalized signer hashes must be the same string, which makes a set of size 1. If
      // only the expected signer differs, the size is 2 and verification fails.
      val trustedSigners = setOf(
        archiveSigner,
        installedSigner,
        normalizeSha256(request.expectedSignerSha256),
        normalizeSha256(request.canonicalSignerSha256),
      )
      if (trustedSigners.size != 1) {
        fail(ApkVerificationFailure.SignerMismatch, "APK signer does not match release and installed app signers")
      }

      promoteAtomically(partFile, request.download.finalFile)
      return VerifiedApk(
        file = request.download.finalFile,
        packageName = archive.packageName,
        versionName = archive.versionName,
        versionCode = archive.versionCode,
        signerSha256 = archiveSigner,
      )
    } catch (failure: ApkVerificationException) {
      // Removes the rejected part file before rethrowing.
      partFile.delete()
      throw failure
    } catch (failure: RuntimeException) {
      partFile.delete()
      throw ApkVerificationException(
        ApkVerificationFailure.InvalidMetadata,
        "APK verification metadata is invalid",
        failure,
      )
    }
  }

  private fun validateMetadata(request: ApkVerificationRequest) {
    if (
      request.applicationId.isBlank() ||
      request.targetVersionName.isBlank() ||
      request.targetVersionCode <= 0
    ) {
      fail(ApkVerificationFailure.InvalidMetadata, "APK target metadata is invalid")
    }
    // Accepts sizes from 1 byte up to 256 MiB inclusive.
    if (request.expectedSizeBytes !in 1L..268_435_456L) {
      fail(ApkVerificationFailure.InvalidMetadata, "APK expected size is invalid")
    }
    // These calls are made only for validation and their results are discarded; a malformed value
    // throws from require.
    normalizeSha256(request.expectedSha256)
    normalizeSha256(request.expectedSignerSha256)
    normalizeSha256(request.canonicalSignerSha256)
    normalizeSha256(request.download.sha256)
  }

  /**
   * Both files must share the same normalized absolute parent directory, and a part file with no
   * parent fails.
   */
  private fun promoteAtomically(partFile: File, finalFile: File) {
    val partParent = partFile.parentFile?.toPath()?.toAbsolutePath()?.normalize()
    val finalParent = finalFile.parentFile?.toPath()?.toAbsolutePath()?.normalize()
    if (partParent == null || partParent != finalParent) {
      fail(ApkVerificationFailure.PromotionFailed, "Verified APK must stay on the same filesystem")
    }
    try {
      // REPLACE_EXISTING overwrites any earlier final file; with ATOMIC_MOVE, the move either
      // completes or throws.
      Files.move(
        partFile.toPath(),
        finalFile.toPath(),
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING,
      )
    } catch (failure: IOException) {
      partFile.delete()
      fail(ApkVerificationFailure.PromotionFailed, "Unable to atomically promote verified APK", failure)
    }
  }

  /**
   * Returns Nothing, so calls can follow ?: and the compiler treats the code after them as
   * unreachable.
   */
  private fun fail(
    failure: ApkVerificationFailure,
    message: String,
    cause: Throwable? = null,
  ): Nothing = throw ApkVerificationException(failure, message, cause)
}
