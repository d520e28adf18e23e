/*
 * Host normalization and SHA-256 hex helpers used by the downloader.
 */
@file:JvmName("AndroidApkDownloaderKt")

package ai.prileno.keyboard.app

import java.net.IDN
import java.security.MessageDigest
import java.util.Locale

internal fun normalizeHost(raw: String): String =
    IDN.toASCII(raw.trim().trimEnd('.')).lowercase(Locale.ROOT)

internal fun sha256(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .toHex()

/**
 * Masking keeps negative bytes as two hex digits, so -1 gives ff.
 */
internal fun ByteArray.toHex(): String = joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
