/*
 * Assigns each AndroidSentryBreadcrumb a process role: the application-start, main-activity and
 * low-memory breadcrumbs map to App, and all others to Ime.
 */
@file:JvmName("AndroidSentryPrivacyPolicyKt")

package ai.prileno.keyboard.app

internal val AndroidSentryBreadcrumb.diagnosticRole: AndroidDiagnosticProcessRole
    get() =
        when (this) {
            AndroidSentryBreadcrumb.APPLICATION_STARTED,
            AndroidSentryBreadcrumb.MAIN_ACTIVITY_CREATED,
            AndroidSentryBreadcrumb.LOW_MEMORY,
            -> AndroidDiagnosticProcessRole.App
            else -> AndroidDiagnosticProcessRole.Ime
        }
