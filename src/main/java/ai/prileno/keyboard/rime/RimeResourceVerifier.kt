/*
 * Checks files under a root against asset specs and reports each problem as a "path:reason"
 * string, where an empty list means every check passed. verify looks only at listed files, in spec
 * order, and stops at the first failing check for each file. verifyClosedPayload also flags every
 * file on disk that is neither listed nor explicitly allowed. Hashing streams each file in
 * fixed-size chunks.
 */
package ai.prileno.keyboard.rime

import java.io.File
import java.security.MessageDigest

object RimeResourceVerifier {
    fun verify(root: File, specs: List<RimeAssetSpec>): List<String> = specs.mapNotNull { spec ->
        val file = File(root, spec.relativePath)
        when {
            !file.isFile -> "${spec.relativePath}:missing"
            // The size check runs only when the spec gives a size. It runs before hashing, so a
            // file of the wrong length is reported without being read.
            spec.byteSize?.let { file.length() != it } == true -> "${spec.relativePath}:size"
            // The spec hash is lowercased because sha256 always emits lowercase hex.
            sha256(file) != spec.sha256.lowercase() -> "${spec.relativePath}:sha256"
            else -> null
        }
    }

    fun verifyClosedPayload(
        root: File,
        specs: List<RimeAssetSpec>,
        allowedUnlistedPaths: Set<String> = emptySet()
    ): List<String> {
        val declaredErrors = verify(root, specs).toMutableList()
        val declared = specs.mapTo(linkedSetOf(), RimeAssetSpec::relativePath) +
            allowedUnlistedPaths
        root.walkTopDown()
            .filter(File::isFile)
            .map { it.relativeTo(root).invariantSeparatorsPath }
            .filterNot(declared::contains)
            .sorted()
            .forEach { declaredErrors.add("$it:unmanifested") }
        return declaredErrors
    }

    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // "%02x" gives two lowercase hex digits per byte, so byte -1 becomes "ff" and the result
        // has 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
