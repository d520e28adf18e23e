/*
 * Reads the installed patch before any change, where null is allowed, then prepares a chosen
 * candidate on disk and returns a receipt.
 */
package ai.prileno.keyboard.rime

import java.io.File

internal interface RimePatchStore {
    @Throws(RimePreviousPatchReadException::class)
    fun capturePreviousPatch(userDataDirectory: File): FrozenRimePatch?

    @Throws(RimePatchPreparationException::class)
    fun prepareForDeploy(
        userDataDirectory: File,
        attempt: RimeDiskAttemptCapability,
        candidate: RimePatchCandidate
    ): RimeDiskPreparationReceipt
}
