/*
 * Produces and checks SHA-256 hex strings. normalizeSha256 trims and lowercases its input and
 * requires exactly 64 hex characters, while both sha256 overloads emit lowercase hex, so their
 * outputs compare directly.
 */
package ai.prileno.keyboard.app

import java.io.File
import java.security.MessageDigest
import java.util.Locale

private val SHA256_PATTERN = Regex("^[0-9a-f]{64}$")

internal fun normalizeSha256(raw: String): String {
  val normalized = raw.trim().lowercase(Locale.ROOT)
  require(SHA256_PATTERN.matches(normalized)) {
    "SHA-256 must contain exactly 64 hexadecimal characters"
  }
  return normalized
}

internal fun sha256(file: File): String {
  val digest = MessageDigest.getInstance("SHA-256")
  file.inputStream().buffered().use { input ->
    val buffer = ByteArray(65_536)
    while (true) {
      val read = input.read(buffer)
      if (read < 0) break
      // read may return 0; only positive counts feed the digest, and -1 ends the loop.
      if (read > 0) digest.update(buffer, 0, read)
    }
  }
  return digest.digest().toHexString()
}

internal fun sha256(bytes: ByteArray): String =
  MessageDigest.getInstance("SHA-256").digest(bytes).toHexString()

private fun ByteArray.toHexString(): String =
  joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
