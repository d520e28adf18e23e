/*
 * Cancellation token for an APK download that tracks the current OkHttp call under a lock.
 * Cancellation can arrive before or after a call is attached: cancel stops the current call, and
 * attach cancels at once any call registered after cancellation.
 */
package ai.prileno.keyboard.app

import okhttp3.Call

internal class ApkDownloadCancellation {
    private val lock = Any()
    @Volatile
    var isCanceled: Boolean = false
        private set
    private var activeCall: Call? = null

    fun cancel() {
        // The call is cancelled outside the lock, so a slow cancel cannot block attach or
        // runIfActive.
        val call = synchronized(lock) {
            isCanceled = true
            activeCall
        }
        call?.cancel()
    }

    fun throwIfCanceled() {
        if (isCanceled) {
            throw ApkDownloadException(ApkDownloadFailure.Canceled, "APK download canceled")
        }
    }

    internal fun <T> runIfActive(block: () -> T): T = synchronized(lock) {
        if (isCanceled) {
            throw ApkDownloadException(ApkDownloadFailure.Canceled, "APK download canceled")
        }
        block()
    }

    internal fun attach(call: Call) {
        val shouldCancel = synchronized(lock) {
            activeCall = call
            isCanceled
        }
        if (shouldCancel) {
            call.cancel()
        }
    }

    internal fun detach(call: Call) {
        synchronized(lock) {
            // The identity check keeps a late detach of an old call from clearing a newer call
            // that replaced it.
            if (activeCall === call) {
                activeCall = null
            }
        }
    }
}
