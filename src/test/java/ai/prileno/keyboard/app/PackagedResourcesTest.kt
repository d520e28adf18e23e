/*
 * Checks what the packaged app gives the system. It covers the names behind fixed R ids and the
 * input method meta-data the manifest declares for AgentKeyboardImeService. It also covers the
 * content URI that ApkInstaller builds for an update APK kept in the cache directory.
 */
package ai.prileno.keyboard.app

import android.content.ComponentName
import android.content.pm.PackageManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PackagedResourcesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun packagedResourcesKeepTheGivenIdsAndTheManifestDeclaresTheKeyboard() {
        val res = context.resources
        assertEquals("xml/update_file_paths", res.getResourceTypeName(R.xml.update_file_paths) + "/" + res.getResourceEntryName(R.xml.update_file_paths))
        assertEquals("ic_keyboard_send", res.getResourceEntryName(R.drawable.ic_keyboard_send))
        val service = context.packageManager.getServiceInfo(
            ComponentName(context, AgentKeyboardImeService::class.java),
            PackageManager.GET_META_DATA,
        )
        // android.view.im is the meta-data key under which an input method points to its XML
        // configuration, here R.xml.method.
        assertEquals(R.xml.method, service.metaData.getInt("android.view.im"))
    }

    @Test
    fun anUpdateApkInTheCacheGetsAContentUriFromTheUpdateProvider() {
        val apk = File(context.cacheDir, ApkInstaller.UPDATES_DIRECTORY_NAME).apply { mkdirs() }.resolve("20-abc.apk")
        // The file is created and given one byte, so it exists on disk before the install intent
        // is built for it.
        apk.writeBytes(byteArrayOf(1))
        val intent = ApkInstaller(context).installIntent(VerifiedApk(apk, "ai.prileno.keyboard", "1.0.16", 20, ""))
        // The expected URI joins the update provider's authority, an updates path and the file's
        // own name.
        assertEquals("content://ai.prileno.keyboard.updateprovider/updates/20-abc.apk", intent.data.toString())
    }
}
