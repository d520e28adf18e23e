/*
 * Wraps a failure met while capturing the previous patch.
 */
package ai.prileno.keyboard.rime

class RimePreviousPatchReadException(cause: Exception) : Exception(cause)
