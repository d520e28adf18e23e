package ai.prileno.keyboard.app

import android.content.pm.PackageManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PackagedResourcesTest {
    @Test
    fun packagedResourcesKeepTheGivenIds() {
        val context = RuntimeEnvironment.getApplication()
        val res = context.resources
        assertEquals("xml/update_file_paths", res.getResourceTypeName(R.xml.update_file_paths) + "/" + res.getResourceEntryName(R.xml.update_file_paths))
        assertEquals("ic_keyboard_send", res.getResourceEntryName(R.drawable.ic_keyboard_send))
        val service = context.packageManager.getServiceInfo(
            android.content.ComponentName(context, "ai.prileno.keyboard.app.AgentKeyboardImeService"),
            PackageManager.GET_META_DATA,
        )
        assertEquals(R.xml.method, service.metaData.getInt("android.view.im"))
    }
}
