/*
 * Shows app notices as toasts on the main thread, only while the host is resumed, not destroyed
 * and canPresent agrees. The host drives onResume, onPause and destroy, and each new toast
 * replaces the previous one.
 */
package ai.prileno.keyboard.app

import android.content.Context
import android.os.Looper
import android.widget.Toast

internal class AndroidToastNoticePresenter(
    context: Context,
    private val canPresent: () -> Boolean = { true },
) : MainAppNoticePresenter {
    private val appContext = context.applicationContext
    private var currentToast: Toast? = null
    private var resumed = false
    // Once set by destroy it stays set, so onResume can no longer re-enable showing.
    private var destroyed = false

    override fun show(notice: MainAppNotice): Boolean {
        requireMainThread()
        // Returns false, without showing anything, when the notice cannot be presented now.
        if (!resumed || destroyed || !canPresent()) {
            return false
        }

        cancelCurrentToast()
        // Errors stay on screen for the long toast duration; info and success use the short one.
        val duration =
            when (notice.kind) {
                MainAppNoticeKind.Error -> Toast.LENGTH_LONG
                MainAppNoticeKind.Info,
                MainAppNoticeKind.Success,
                -> Toast.LENGTH_SHORT
            }
        currentToast =
            Toast.makeText(
                appContext,
                notice.text,
                duration,
            ).also { toast ->
                toast.show()
            }
        return true
    }

    override fun onResume() {
        requireMainThread()
        if (!destroyed) {
            resumed = true
        }
    }

    override fun onPause() {
        requireMainThread()
        resumed = false
        cancelCurrentToast()
    }

    override fun cancel() {
        requireMainThread()
        cancelCurrentToast()
    }

    override fun destroy() {
        requireMainThread()
        resumed = false
        destroyed = true
        cancelCurrentToast()
    }

    private fun cancelCurrentToast() {
        currentToast?.cancel()
        currentToast = null
    }

    private fun requireMainThread() {
        // Every public method calls this, so a call from another thread throws
        // IllegalStateException.
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "MainAppNoticePresenter must be called on the main thread."
        }
    }
}
