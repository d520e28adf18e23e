/*
 * Returns the SHA-256 hex digest of a per-install ID. The ID is read from preferences, or
 * generated and committed on first use. A stored value that is blank counts as missing. A lock
 * shared by all instances makes the read-or-create step atomic within the process, so concurrent
 * callers persist only one ID.
 */
package ai.prileno.keyboard.app

import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.UUID

class AndroidInstallIdentity(
    private val preferences: SharedPreferences,
    private val randomId: () -> String = { UUID.randomUUID().toString() },
) {
    fun installIdHash(): String {
        val id = synchronized(lock) {
            val stored = preferences.getString("install_id", null)?.trim()?.takeIf { it.isNotEmpty() }
            stored ?: randomId().trim().also {
                require(it.isNotEmpty()) { "generated install ID is empty" }
                check(preferences.edit().putString("install_id", it).commit()) { "unable to persist install ID" }
            }
        }
        return id.sha256()
    }

    companion object {
        private val lock = Any()

        private fun String.sha256(): String {
            val bytes = MessageDigest.getInstance("SHA-256").digest(toByteArray())
            // Masking with 0xff keeps a negative byte as two hex digits, so -1 becomes ff.
            return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }
    }
}
