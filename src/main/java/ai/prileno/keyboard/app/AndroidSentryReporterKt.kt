/*
 * Derives the Sentry tag value for a backend environment by lowercasing its enum name.
 */
@file:JvmName("AndroidSentryReporterKt")

package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.BackendEnvironment

val BackendEnvironment.sentryTagValue: String
    get() = name.lowercase()
