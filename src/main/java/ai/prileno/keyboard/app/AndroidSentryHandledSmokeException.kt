/*
 * A RuntimeException subclass whose message is always the same fixed text.
 */
package ai.prileno.keyboard.app

internal class AndroidSentryHandledSmokeException : RuntimeException("handled_sentry_smoke_test")
