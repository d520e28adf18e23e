/*
 * Drives one app update from a server freshness check through download, verification and install
 * launch, and later confirms the install once a newer build runs. prepare re-checks the target,
 * then downloads and verifies the APK, reporting each stage as a best-effort event. launchFresh
 * re-checks again, saves a pending record and opens the installer. The pending store is the shared
 * state: resumeAwaitingPermission restarts a launch left waiting for permission, and
 * reconcileInstalledBuild reports success and clears the record. Failure paths in prepare and
 * launchFresh delete the APK files in updatesDirectory.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AppUpdateCheckResponse
import ai.prileno.keyboard.core.AppUpdateEventType
import ai.prileno.keyboard.core.AppUpdateInstallTarget
import java.io.File

internal class AndroidAppUpdateCoordinator(
    private val repository: AndroidAppUpdateRepository,
    private val downloader: AppUpdateApkDownloader,
    private val verifier: AppUpdateApkVerifier,
    private val installer: AppUpdateApkInstaller,
    private val pendingStore: PendingAppUpdateInstallStore,
    private val updatesDirectory: File,
    private val applicationId: String,
    private val canonicalSignerSha256: String
) {
    /**
     * Delegates directly, so unlike requireFresh a failure here leaves pending state and files
     * untouched.
     */
    fun check(manual: Boolean): AppUpdateCheckResponse = repository.check(manual)

    fun prepare(
        expected: AppUpdateInstallTarget,
        cancellation: ApkDownloadCancellation = ApkDownloadCancellation(),
        onProgress: (Long, Long) -> Unit = { _, _ -> }
    ): PreparedAppUpdate {
        // Cancellation is checked on both sides of the network freshness check, so a cancel during
        // that call stops before any download starts.
        cancellation.throwIfCanceled()
        val releaseId = requireNotNull(expected.release.id)
        requireFresh(expected)
        cancellation.throwIfCanceled()
        // Event reports are wrapped in runCatching, so a reporting failure does not abort the
        // update itself.
        runCatching { repository.report(AppUpdateEventType.DownloadStarted, releaseId) }
        val downloaded = try {
            downloader.download(
                ApkDownloadRequest(
                    releaseId = releaseId,
                    targetBuild = expected.release.build,
                    downloadUrl = expected.downloadUrl,
                    expectedSizeBytes = expected.artifact.sizeBytes
                ),
                cancellation,
                onProgress
            )
        } catch (error: Throwable) {
            // Partial or finished downloads are removed before rethrowing, and a Canceled event is
            // reported only if the cancellation flag is set.
            cleanupApks()
            if (cancellation.isCanceled) {
                runCatching {
                    repository.report(AppUpdateEventType.Canceled, releaseId, "download_canceled")
                }
            }
            throw error
        }
        // Covers a download that returned normally while cancellation was set: the files are
        // deleted and throwIfCanceled then ends the call.
        if (cancellation.isCanceled) {
            cleanupApks()
            runCatching { repository.report(AppUpdateEventType.Canceled, releaseId, "download_canceled") }
            cancellation.throwIfCanceled()
        }
        runCatching { repository.report(AppUpdateEventType.DownloadCompleted, releaseId) }

        // The file is checked against the target's package, version, size, hash and signer
        // digests; any thrown error is reported as a verification failure.
        val apk = try {
            verifier.verifyAndPromote(
                ApkVerificationRequest(
                    download = downloaded,
                    applicationId = applicationId,
                    targetVersionName = expected.release.version,
                    targetVersionCode = expected.release.build,
                    expectedSizeBytes = expected.artifact.sizeBytes,
                    expectedSha256 = expected.artifact.sha256,
                    expectedSignerSha256 = expected.artifact.signerSha256,
                    canonicalSignerSha256 = canonicalSignerSha256
                )
            )
        } catch (error: Throwable) {
            cleanupApks()
            runCatching {
                repository.report(AppUpdateEventType.VerifyFailed, releaseId, "apk_verification_failed")
            }
            throw error
        }
        // A cancel seen after verification is reported with its own reason, distinct from a cancel
        // during download.
        if (cancellation.isCanceled) {
            cleanupApks()
            runCatching {
                repository.report(AppUpdateEventType.Canceled, releaseId, "activity_destroyed")
            }
            cancellation.throwIfCanceled()
        }
        // fromBuild records the build running now, which reconcileInstalledBuild later compares
        // against to tell that the install took effect.
        return PreparedAppUpdate(
            target = expected,
            apk = apk,
            fromBuild = repository.currentBuild
        )
    }

    fun launchFresh(
        prepared: PreparedAppUpdate,
        cancellation: ApkDownloadCancellation? = null
    ): ApkInstallLaunchResult {
        // Checked both before and after requireFresh because the caller may cancel during that
        // network call.
        ensurePreparedOperationActive(prepared, cancellation)
        requireFresh(prepared.target)
        ensurePreparedOperationActive(prepared, cancellation)
        // Reusing the success event id for the same release keeps repeated launches, such as
        // through resumeAwaitingPermission, on one UpdateSucceeded id; a record for another
        // release is ignored and overwritten.
        val existing = pendingStore.load()
            ?.takeIf { it.target.release.id == prepared.target.release.id }
        val successEventId = existing?.successEventId
            ?: AndroidAppUpdateRepository.newEventId(AppUpdateEventType.UpdateSucceeded)
        // Saved as AwaitingPermission before launching, so if the installer does not open the
        // record stays for resumeAwaitingPermission.
        val pending = PendingAppUpdateInstall(
            target = prepared.target,
            verifiedApkPath = prepared.apk.file.absolutePath,
            fromBuild = prepared.fromBuild,
            state = PendingInstallState.AwaitingPermission,
            successEventId = successEventId
        )
        try {
            pendingStore.save(pending)
            // runIfActive gates the launch on the cancellation; with no cancellation the installer
            // is launched directly.
            val result = cancellation?.runIfActive {
                installer.launch(prepared.apk)
            } ?: installer.launch(prepared.apk)
            // Only an opened installer advances the record to InstallerOpened, the state
            // reconcileInstalledBuild requires before reporting success.
            if (result == ApkInstallLaunchResult.InstallerOpened) {
                pendingStore.save(pending.copy(state = PendingInstallState.InstallerOpened))
                runCatching {
                    repository.report(
                        AppUpdateEventType.InstallerOpened,
                        requireNotNull(prepared.target.release.id)
                    )
                }
            }
            return result
        } catch (error: Throwable) {
            // A save or launch error drops the pending record and deletes the APKs, so no stale
            // install is resumed.
            pendingStore.clear()
            cleanupApks()
            throw error
        }
    }

    fun resumeAwaitingPermission(
        cancellation: ApkDownloadCancellation? = null
    ): ApkInstallLaunchResult? {
        // Only records still waiting for permission are resumed; InstallerOpened records are left
        // for reconciliation.
        val pending = pendingStore.load()
            ?.takeIf { it.state == PendingInstallState.AwaitingPermission }
            ?: return null
        val apkFile = File(pending.verifiedApkPath)
        // With the verified APK gone the pending install cannot finish, so the record is cleared
        // and null returned.
        if (!apkFile.isFile) {
            pendingStore.clear()
            cleanupApks()
            return null
        }
        // The VerifiedApk is rebuilt from the stored target and this app's identity without
        // re-verifying the file; launchFresh still re-checks freshness with the server.
        return launchFresh(
            PreparedAppUpdate(
                target = pending.target,
                apk = VerifiedApk(
                    file = apkFile,
                    packageName = applicationId,
                    versionName = pending.target.release.version,
                    versionCode = pending.target.release.build,
                    signerSha256 = canonicalSignerSha256
                ),
                fromBuild = pending.fromBuild
            ),
            cancellation = cancellation
        )
    }

    fun reconcileInstalledBuild(currentBuild: Long): AppUpdateSuccessReconciliation {
        val pending = pendingStore.load() ?: return AppUpdateSuccessReconciliation.NothingPending
        // Success needs an opened installer and a running build above fromBuild that reaches the
        // target; with fromBuild 40 and target 42, build 41 gives AwaitingInstallation while 42 or
        // 43 reports.
        if (pending.state == PendingInstallState.InstallerOpened &&
            currentBuild > pending.fromBuild &&
            currentBuild >= pending.target.release.build
        ) {
            // Record and APKs are cleared only after the report succeeds; a failed report keeps
            // them and returns ReportPending, so a later call retries with the same
            // successEventId.
            return runCatching {
                repository.report(
                    event = AppUpdateEventType.UpdateSucceeded,
                    targetReleaseId = requireNotNull(pending.target.release.id),
                    reason = "installed_build_observed",
                    eventId = pending.successEventId,
                    fromBuild = pending.fromBuild
                )
                pendingStore.clear()
                cleanupApks()
                AppUpdateSuccessReconciliation.Reported
            }.getOrElse { AppUpdateSuccessReconciliation.ReportPending }
        }
        // Also returned for AwaitingPermission records, whatever the current build.
        return AppUpdateSuccessReconciliation.AwaitingInstallation
    }

    /**
     * A manual check is forced to confirm the target with the server now; an unreachable server is
     * treated as unsafe rather than unchanged.
     */
    private fun requireFresh(expected: AppUpdateInstallTarget) {
        val fresh = try {
            repository.check(manual = true)
        } catch (error: Throwable) {
            pendingStore.clear()
            cleanupApks()
            throw AppUpdateSafetyException(
                failure = AppUpdateSafetyFailure.NetworkUnconfirmed,
                message = "无法确认更新版本仍然有效。",
                cause = error
            )
        }
        // A withdrawn or replaced release, as judged by AppUpdateTargetFreshness.matches, aborts
        // and wipes local state.
        if (!AppUpdateTargetFreshness.matches(expected, fresh)) {
            pendingStore.clear()
            cleanupApks()
            throw AppUpdateSafetyException(
                failure = AppUpdateSafetyFailure.TargetChanged,
                message = "更新版本已撤回或替换，请重新检查。"
            )
        }
    }

    private fun ensurePreparedOperationActive(
        prepared: PreparedAppUpdate,
        cancellation: ApkDownloadCancellation?
    ) {
        // Nothing happens without a cancellation object or while it is still active.
        if (cancellation == null || !cancellation.isCanceled) return
        pendingStore.clear()
        // The prepared file is deleted by path as well as by the directory sweep before
        // throwIfCanceled raises the cancellation.
        prepared.apk.file.delete()
        cleanupApks()
        cancellation.throwIfCanceled()
    }

    private fun cleanupApks() {
        // Only top-level .apk and .apk.part files are deleted; a null listing, as for a missing
        // directory, does nothing.
        updatesDirectory.listFiles()?.forEach { file ->
            if (file.isFile && (file.name.endsWith(".apk") || file.name.endsWith(".apk.part"))) {
                file.delete()
            }
        }
    }

}
