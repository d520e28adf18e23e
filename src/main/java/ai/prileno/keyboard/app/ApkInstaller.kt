/*
 * Starts installation of a VerifiedApk, or opens the unknown-app-sources settings screen when this
 * app may not request package installs. Before the install intent is built, the APK path is
 * canonicalized and must name an existing .apk file directly inside cacheDir/updates. Only after
 * that check is a FileProvider content URI made for the file and read access granted on it.
 */
package ai.prileno.keyboard.app

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

class ApkInstaller(
    private val context: Context,
) : AppUpdateApkInstaller {

    companion object {
        const val UPDATES_DIRECTORY_NAME = "updates"
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }

    override fun canRequestPackageInstalls(): Boolean {
        return context.packageManager.canRequestPackageInstalls()
    }

    fun unknownSourcesSettingsIntent(): Intent {
        return Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    fun installIntent(apk: VerifiedApk): Intent {
        val file = requireInstallableFile(apk.file)
        // The authority must match a FileProvider this app registers that covers cacheDir/updates,
        // or getUriForFile throws.
        val outboundUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.updateprovider",
            file,
        )
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(outboundUri, APK_MIME_TYPE)
            clipData = ClipData.newRawUri("agent-keyboard-update", outboundUri)
            // NEW_TASK lets a non-Activity context start the activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /**
     * Reports only which screen was opened, not whether installation succeeded.
     */
    override fun launch(apk: VerifiedApk): ApkInstallLaunchResult {
        return if (!canRequestPackageInstalls()) {
            context.startActivity(unknownSourcesSettingsIntent())
            ApkInstallLaunchResult.PermissionSettingsOpened
        } else {
            context.startActivity(installIntent(apk))
            ApkInstallLaunchResult.InstallerOpened
        }
    }

    /**
     * Canonical paths resolve symlinks and "..", so cacheDir/updates/../a.apk resolves under
     * cacheDir and fails, and cacheDir/updates/sub/a.apk fails too; either failure throws
     * IllegalArgumentException.
     */
    private fun requireInstallableFile(rawFile: File): File {
        val updateCacheRoot = File(context.cacheDir, UPDATES_DIRECTORY_NAME).canonicalFile
        val file = rawFile.canonicalFile
        require(file.isFile && file.extension.equals("apk", ignoreCase = true)) {
            "Verified APK file is missing"
        }
        require(file.parentFile == updateCacheRoot) {
            "Verified APK must be directly inside cacheDir/$UPDATES_DIRECTORY_NAME"
        }
        return file
    }
}
