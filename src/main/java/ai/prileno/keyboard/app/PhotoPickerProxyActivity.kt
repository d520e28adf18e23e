package ai.prileno.keyboard.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore

/**
 * A window-less activity the keyboard starts to let the user pick photos: the keyboard itself cannot
 * host the system picker. The pick completes the request stored in OpeningPickerResultStore, the
 * keyboard is told, and the activity finishes. A cancelled or failed pick still completes the request
 * with a return marker, so the keyboard reopens its panel.
 */
class PhotoPickerProxyActivity : Activity() {
    private var request: OpeningPickerRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = OpeningPickerResultStore(this)
        // Only the request the store still holds is served; a stale launch just closes.
        val current = store.loadRequest()?.takeIf {
            it.requestId == intent.getStringExtra(EXTRA_REQUEST_ID) &&
                it.owner == intent.getStringExtra(EXTRA_REQUEST_OWNER)
        }
        if (current == null) {
            finish()
            return
        }
        request = current
        if (savedInstanceState != null) return
        runCatching { startActivityForResult(pickerIntent(current.remainingCount), PICK_REQUEST_CODE) }
            .onFailure { complete(emptyList()) }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK_REQUEST_CODE) return
        val picked = if (resultCode == RESULT_OK && data != null) pickedUris(data) else emptyList()
        complete(picked)
    }

    private fun pickerIntent(remainingCount: Int): Intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent(MediaStore.ACTION_PICK_IMAGES).apply {
                type = "image/*"
                // The system picker refuses a maximum of one; a single pick is its default.
                if (remainingCount > 1) putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, remainingCount)
            }
        } else {
            Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "image/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, remainingCount > 1)
            }
        }

    private fun pickedUris(data: Intent): List<Uri> {
        val clip = data.clipData
        val uris = if (clip != null) (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri } else listOfNotNull(data.data)
        return uris.distinct()
    }

    /** Keeps a read grant the keyboard's process can use after this activity is gone. */
    private fun retainReadGrant(uri: Uri): PickerReadGrantRetention =
        try {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            PickerReadGrantRetention.Persisted
        } catch (persistFailure: RuntimeException) {
            try {
                grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                PickerReadGrantRetention.SelfGranted
            } catch (grantFailure: RuntimeException) {
                PickerReadGrantRetention.None(grantFailure)
            }
        }

    private fun complete(picked: List<Uri>) {
        val current = request ?: return finish()
        request = null
        val store = OpeningPickerResultStore(this)
        // Photos the keyboard could not read later are left out.
        val uris = picked.take(current.remainingCount)
            .filter { retainReadGrant(it) !is PickerReadGrantRetention.None }
            .map(Uri::toString)
        if (uris.isEmpty()) {
            store.completeRequestWithReturnIfCurrent(current)
        } else {
            store.completeRequestWithResultIfCurrent(
                OpeningPickerPendingResult(current.requestId, current.owner, current.baseRevision, current.remainingCount, uris),
            )
        }
        OpeningPickerReturnNotifier.notifyPickerReturned(current.owner)
        finish()
        overridePendingTransition(0, 0)
    }

    companion object {
        const val EXTRA_REQUEST_ID = "ai.prileno.keyboard.extra.PHOTO_PICKER_REQUEST_ID"
        const val EXTRA_REQUEST_OWNER = "ai.prileno.keyboard.extra.PHOTO_PICKER_REQUEST_OWNER"
        private const val PICK_REQUEST_CODE = 4101
    }
}
