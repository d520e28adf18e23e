/*
 * Checks that RimeAssetInstaller verifies files against the bundle manifest before installing
 * them. The manifest lists default.yaml with the SHA-256 of a different file, so install must
 * throw IllegalStateException and leave no default.yaml in the shared-support directory; the
 * temporary work directory is removed in finally.
 */
package ai.prileno.keyboard.rime

import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import java.nio.file.Files

class RimeAssetInstallerTest {
    @Test
    fun installRefusesAFileWhoseSha256DiffersFromTheManifest() {
        val work = Files.createTempDirectory("rime-install").toFile()
        try {
            val source = work.resolve("assets").apply { mkdirs() }
            source.resolve("default.yaml").writeText("config_version: '0.40'\n")
            // A file differing by one character gives a real digest that cannot match
            // default.yaml's contents.
            val otherSha256 = RimeResourceVerifier.sha256(work.resolve("other").apply { writeText("config_version: '0.41'\n") })
            source.resolve("agent_rime_bundle.manifest.json").writeText(
                """{"schemaVersion": 1, "files": [{"path": "default.yaml", "sha256": "$otherSha256", "byteSize": 23}],
                |"librimeRef": "librime", "rimePinyinSimpRef": "pinyin_simp", "schema": "pinyin_simp"}""".trimMargin(),
            )
            val paths = RimeRuntimePaths.underNoBackupRoot(work)

            assertThrows(IllegalStateException::class.java) {
                RimeAssetInstaller(FileRimeSharedSupportAssetSource(source)).install(paths)
            }
            assertFalse(paths.sharedSupport.resolve("default.yaml").exists())
        } finally {
            work.deleteRecursively()
        }
    }
}
