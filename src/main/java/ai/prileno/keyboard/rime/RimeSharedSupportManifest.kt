/*
 * Parses and validates a JSON manifest of shared-support files, each with a relative path, SHA-256
 * hex digest and byte size, plus source refs, a schema name and a generation number. parse either
 * returns a fully checked manifest or throws IllegalArgumentException, never partial data. Field
 * extraction and path checks come from the helpers in RimeSharedSupportManifestKt.
 */
package ai.prileno.keyboard.rime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

data class RimeSharedSupportManifest(
    val files: List<RimeAssetSpec>,
    val librimeRef: String,
    val rimePinyinSimpRef: String,
    val esdbRef: String,
    val schema: String,
    val generation: Int,
) {
    /** Combined identity of the librime ref, the pinyin source ref and the schema. */
    val identity: String get() = "$librimeRef|$rimePinyinSimpRef|$schema"

    companion object {
        /**
         * Accepts lowercase hex of exactly 64 characters only, so an uppercase digest fails.
         */
        private val SHA256 = Regex("[0-9a-f]{64}")

        fun parse(json: String): RimeSharedSupportManifest {
            val root = Json.parseToJsonElement(json).jsonObject
            // A missing or non-numeric schemaVersion reads as null, which also fails this check.
            require(root.optionalInt("schemaVersion") == 1) { "unsupported schemaVersion" }
            val files = (root["files"] as? JsonArray)
                ?: throw IllegalArgumentException("missing files")
            val specs = files.map { element ->
                val file = element.jsonObject
                val path = file.requiredString("path")
                val sha256 = file.requiredString("sha256")
                val size = file.optionalLong("byteSize") ?: throw IllegalArgumentException("missing byteSize")
                require(path.isSafeManifestPath()) { "unsafe path: $path" }
                require(SHA256.matches(sha256)) { "invalid sha256: $path" }
                require(size >= 0) { "invalid byteSize: $path" }
                RimeAssetSpec(path, sha256, size)
            }
            // Paths are compared as exact strings, so paths that differ only in case count as
            // distinct.
            require(specs.map { it.relativePath }.distinct().size == specs.size) {
                "duplicate manifest path"
            }
            // A missing or non-integer generation defaults to 0, and only an explicit negative
            // value is rejected.
            val generation = root.optionalInt("generation") ?: 0
            require(generation >= 0) { "invalid generation" }
            return RimeSharedSupportManifest(
                files = specs,
                librimeRef = root.requiredString("librimeRef"),
                rimePinyinSimpRef = root.requiredString("rimePinyinSimpRef"),
                esdbRef = root["esdbRef"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                schema = root.requiredString("schema"),
                generation = generation,
            )
        }
    }
}
