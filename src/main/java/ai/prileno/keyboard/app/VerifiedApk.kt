/*
 * Pairs an APK file with its package, version fields and signer SHA-256.
 */
package ai.prileno.keyboard.app

import java.io.File

data class VerifiedApk(val file: File, val packageName: String, val versionName: String, val versionCode: Long, val signerSha256: String)
