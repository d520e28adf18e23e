/*
 * Writes a candidate's bytes to the Rime custom config file in the user data directory, or deletes
 * that file when the candidate has no content. It then reads the file back and removes the
 * compiled pinyin_simp schema. Each of the three stages rethrows failures as
 * RimePatchPreparationException tagged with that stage. A receipt is returned only after all three
 * succeed.
 */
package ai.prileno.keyboard.rime

import java.io.File

/**
 * It never receives native answers; the preparation receipt is minted only after the exact bytes
 * are read back and the compiled schema is invalidated.
 */
internal class ExactRimePatchStore(
    private val fileOps: DurableFileOps = AndroidDurableFileOps,
) : RimePatchStore {
    /**
     * Returns null when readRegularFileOrNull finds nothing. Any failure, including the directory
     * check, becomes RimePreviousPatchReadException.
     */
    override fun capturePreviousPatch(userDataDirectory: File): FrozenRimePatch? =
        try {
            fileOps.requireDirectory(userDataDirectory)
            fileOps.readRegularFileOrNull(RimeUserConfigWriter.customConfigFile(userDataDirectory))
                ?.let(::FrozenRimePatch)
        } catch (cause: Exception) {
            throw RimePreviousPatchReadException(cause)
        }

    override fun prepareForDeploy(
        userDataDirectory: File,
        attempt: RimeDiskAttemptCapability,
        candidate: RimePatchCandidate,
    ): RimeDiskPreparationReceipt {
        val destination = RimeUserConfigWriter.customConfigFile(userDataDirectory)
        try {
            fileOps.requireDirectory(userDataDirectory)
            val expected = candidate.contentCopy()
            // A null content copy means the candidate stands for no patch, so the destination is
            // deleted instead of written.
            if (expected == null) {
                fileOps.deleteRegularFileIfPresent(destination)
            } else {
                fileOps.replaceRegularFileAtomically(destination, expected)
            }
        } catch (cause: Exception) {
            throw RimePatchPreparationException(RimePatchPreparationStage.MATERIALIZE, cause)
        }
        try {
            // Checks what actually landed on disk, so after a deletion the read-back must also
            // match the no-content case.
            check(candidate.matches(fileOps.readRegularFileOrNull(destination))) {
                "Rime patch read-back did not match candidate ${candidate.identity}"
            }
        } catch (cause: Exception) {
            throw RimePatchPreparationException(RimePatchPreparationStage.READ_BACK, cause)
        }

        try {
            val compiledSchema = File(userDataDirectory, COMPILED_SCHEMA_RELATIVE_PATH)
            val buildDirectory = checkNotNull(compiledSchema.parentFile)
            // The stale compiled schema is deleted only when requireDirectoryIfPresent reports the
            // build directory. Otherwise nothing is touched.
            if (fileOps.requireDirectoryIfPresent(buildDirectory)) {
                fileOps.deleteRegularFileIfPresent(compiledSchema)
            }
        } catch (cause: Exception) {
            throw RimePatchPreparationException(RimePatchPreparationStage.INVALIDATE_COMPILED_SCHEMA, cause)
        }

        return RimeDiskPreparationReceipt(attempt, candidate)
    }

    private companion object {
        const val COMPILED_SCHEMA_RELATIVE_PATH = "build/pinyin_simp.schema.yaml"
    }
}
