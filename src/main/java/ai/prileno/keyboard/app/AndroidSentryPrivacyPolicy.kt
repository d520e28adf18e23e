/*
 * Reduces a Sentry event and its hint to an allowlisted shape before sending. User, request,
 * message, exception values, stack-frame source and paths, and thread names are cleared, and
 * contexts are cut down to app, os and runtime. Breadcrumbs survive only if they match an
 * AndroidSentryBreadcrumb definition. Tags, release, environment and dist are overwritten from the
 * build configuration, and the hint's attachments and captures are dropped. sanitizeEvent drives
 * the private helpers and also passes every breadcrumb through the public sanitizeBreadcrumb.
 */
package ai.prileno.keyboard.app

import io.sentry.Breadcrumb
import io.sentry.Hint
import io.sentry.SentryEvent
import io.sentry.protocol.SentryStackFrame

internal class AndroidSentryPrivacyPolicy(
    private val build: AndroidSentryBuildConfiguration,
    private val backendEnvironment: () -> String,
) {
    fun sanitizeEvent(
        event: SentryEvent,
        hint: Hint,
    ): SentryEvent {
        event.user = null
        event.request = null
        event.serverName = null
        event.extras = null
        event.message = null
        event.logger = null
        event.transaction = null
        event.fingerprints = null
        event.debugMeta = null
        event.unknown = null

        event.exceptions?.forEach { exception ->
            exception.value = null
            exception.unknown = null
            exception.mechanism?.let { mechanism ->
                mechanism.description = null
                mechanism.helpLink = null
                mechanism.meta = null
                mechanism.data = null
                mechanism.unknown = null
            }
            exception.stacktrace?.unknown = null
            exception.stacktrace?.frames?.forEach(::sanitizeStackFrame)
        }
        event.threads?.forEach { thread ->
            thread.name = null
            thread.unknown = null
            thread.stacktrace?.unknown = null
            thread.stacktrace?.frames?.forEach(::sanitizeStackFrame)
        }
        sanitizeContexts(event)
        // Unmatched breadcrumbs are dropped and only the newest 20 are kept. An empty result
        // becomes null rather than an empty list.
        event.breadcrumbs =
            event.breadcrumbs
                ?.mapNotNull(::sanitizeBreadcrumb)
                ?.takeLast(MAX_BREADCRUMBS)
                ?.ifEmpty { null }

        // The only incoming tag that can survive is smoke_test with the value handled. Every other
        // tag is lost when the tags are replaced below.
        val smokeTestTag = event.getTag(SMOKE_TEST_TAG)?.takeIf { it == SMOKE_TEST_HANDLED }
        event.tags =
            build.fixedTags(backendEnvironment()) +
                smokeTestTag?.let { mapOf(SMOKE_TEST_TAG to it) }.orEmpty()
        event.release = build.release
        event.environment = build.environment
        event.dist = build.dist

        hint.clearAttachments()
        hint.screenshot = null
        hint.viewHierarchy = null
        hint.threadDump = null
        hint.tombstone = null
        hint.replayRecording = null
        return event
    }

    fun sanitizeBreadcrumb(breadcrumb: Breadcrumb): Breadcrumb? {
        val breadcrumbDefinition =
            AndroidSentryBreadcrumb.entries.firstOrNull { definition ->
                breadcrumb.origin == SAFE_BREADCRUMB_ORIGIN &&
                    breadcrumb.category == definition.category &&
                    breadcrumb.message == definition.action
            } ?: return null
        return breadcrumbDefinition.toBreadcrumb()
    }

    private fun sanitizeContexts(event: SentryEvent) {
        val contexts = event.contexts
        // The keys are first collected into a list, so entries are removed from contexts only
        // after iterating its entry set.
        contexts.entrySet().map { it.key }.filterNot(ALLOWED_CONTEXT_KEYS::contains).forEach(contexts::remove)
        contexts.remove("device")
        contexts.app?.unknown = null
        contexts.operatingSystem?.unknown = null
        contexts.runtime?.unknown = null
    }

    private fun sanitizeStackFrame(frame: SentryStackFrame) {
        frame.vars = null
        frame.preContext = null
        frame.contextLine = null
        frame.postContext = null
        frame.filename = null
        frame.absPath = null
        @Suppress("DEPRECATION")
        frame.`package` = null
        @Suppress("DEPRECATION")
        frame.rawFunction = null
        frame.unknown = null
    }

    companion object {
        private const val MAX_BREADCRUMBS = 20
        const val SAFE_BREADCRUMB_ORIGIN = "app.manual.safe"
        const val SMOKE_TEST_TAG = "smoke_test"
        const val SMOKE_TEST_HANDLED = "handled"
        private val ALLOWED_CONTEXT_KEYS = setOf("app", "os", "runtime")
    }
}
