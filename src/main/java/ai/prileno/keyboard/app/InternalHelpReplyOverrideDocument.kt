/*
 * Stored override state: schema version, revision, a cursor into the reply list and the last
 * update time.
 */
package ai.prileno.keyboard.app

data class InternalHelpReplyOverrideDocument(
    val schemaVersion: Int,
    val revisionID: String,
    val cursor: Int,
    val replies: List<String>,
    val updatedAtEpochMs: Long
) {
    companion object {
        const val CURRENT_SCHEMA_VERSION: Int = 1
    }
}
