/*
 * Turns keyboard lifecycle and typing events into Sentry breadcrumbs through
 * AndroidSentryReporter, with one method per event. Most methods only add a breadcrumb. A rejected
 * host write also calls captureTypingHostWriteRejected, but only the first time on each instance,
 * which a private flag tracks.
 */
package ai.prileno.keyboard.app

internal class KeyboardTelemetry {
    /**
     * Set to true after the first rejected write, so the capture call fires once per telemetry
     * instance; nothing here resets it.
     */
    private var typingWriteRejectedReported = false

    fun imeServiceCreated() {
        AndroidSentryReporter.addBreadcrumb(AndroidSentryBreadcrumb.IME_SERVICE_CREATED)
    }

    fun imeInputViewCreated() {
        AndroidSentryReporter.addBreadcrumb(AndroidSentryBreadcrumb.IME_INPUT_VIEW_CREATED)
    }

    fun rimeRuntimePrepareStarted() {
        AndroidSentryReporter.addBreadcrumb(AndroidSentryBreadcrumb.RIME_RUNTIME_PREPARE_STARTED)
    }

    fun rimeRuntimeInactive() {
        AndroidSentryReporter.addBreadcrumb(AndroidSentryBreadcrumb.RIME_RUNTIME_INACTIVE)
    }

    fun rimeRuntimePrepareSucceeded() {
        AndroidSentryReporter.addBreadcrumb(AndroidSentryBreadcrumb.RIME_RUNTIME_PREPARE_SUCCEEDED)
    }

    fun rimeRuntimePrepareFailed() {
        AndroidSentryReporter.addBreadcrumb(AndroidSentryBreadcrumb.RIME_RUNTIME_PREPARE_FAILED)
    }

    fun imeInputStarted() {
        AndroidSentryReporter.addBreadcrumb(AndroidSentryBreadcrumb.IME_INPUT_STARTED)
    }

    fun typingHostWriteNoConnection() {
        AndroidSentryReporter.addBreadcrumb(AndroidSentryBreadcrumb.TYPING_HOST_WRITE_NO_CONNECTION)
    }

    fun typingHostWriteRejected() {
        AndroidSentryReporter.addBreadcrumb(AndroidSentryBreadcrumb.TYPING_HOST_WRITE_REJECTED)
        // The breadcrumb is added on every rejection, before this once-only check, so later
        // repeats still appear in the trail.
        if (!typingWriteRejectedReported) {
            typingWriteRejectedReported = true
            AndroidSentryReporter.captureTypingHostWriteRejected()
        }
    }

    fun typingExternalReset() {
        AndroidSentryReporter.addBreadcrumb(AndroidSentryBreadcrumb.TYPING_EXTERNAL_RESET)
    }
}
