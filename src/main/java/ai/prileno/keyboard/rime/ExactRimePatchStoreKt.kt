@file:JvmName("ExactRimePatchStoreKt")

package ai.prileno.keyboard.rime

import java.security.MessageDigest

/** Lowercase hex SHA-256 digest. */
internal fun ByteArray.sha256(): String =
    MessageDigest.getInstance("SHA-256").digest(this).joinToString(separator = "") { byte ->
        "%02x".format(byte)
    }
