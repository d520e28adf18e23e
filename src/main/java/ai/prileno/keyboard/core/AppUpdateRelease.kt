/*
 * Identifies a release; id is nullable because toRelease can omit it.
 */
package ai.prileno.keyboard.core

data class AppUpdateRelease(
    val id: String?,
    val version: String,
    val build: Long,
)
