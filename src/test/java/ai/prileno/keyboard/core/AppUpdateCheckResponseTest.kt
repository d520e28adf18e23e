/*
 * Tests AppUpdateCheckResponse.fromJson with response(), which builds a payload for a given action
 * and lets single fields be swapped; by default it offers build 21 against a current build 20 and
 * sends the digest in uppercase. An offered update must give an install target whose digest comes
 * back lowercase, the cache TTL must be clamped by action, and malformed or inconsistent payloads
 * must throw IllegalArgumentException.
 */
package ai.prileno.keyboard.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppUpdateCheckResponseTest {
    private val sha = "ab".repeat(32)

    private fun response(
        action: String,
        targetBuild: Long = 21,
        sizeBytes: Long = 1024,
        extra: String = """"downloadUrl":"https://download.keyboard.example/app.apk",""",
    ) = """{"schemaVersion":1,"configRevision":0,"action":"$action",
        "current":{"version":"1.0.16","build":20},
        "target":{"id":"rel_21","version":"1.0.17","build":$targetBuild},
        $extra
        "artifact":{"sha256":"${sha.uppercase()}","sizeBytes":$sizeBytes,"signerSHA256":"$sha"},
        "cacheTTLSeconds":86400}"""

    @Test
    fun offeredUpdateYieldsInstallTargetAndClampedCache() {
        val optional = AppUpdateCheckResponse.fromJson(response("optional_update"))
        val target = optional.installTargetOrNull()!!
        assertEquals(AppUpdateRelease("rel_21", "1.0.17", 21), target.release)
        assertEquals(sha, target.artifact.sha256)
        // 86,400 seconds are requested; the expected effective TTL is 3,600 for an optional
        // update, 300 for a forced one and 0 for none.
        assertEquals(3_600L, optional.effectiveCacheTtlSeconds)
        assertEquals(300L, AppUpdateCheckResponse.fromJson(response("force_update")).effectiveCacheTtlSeconds)

        val none = AppUpdateCheckResponse.fromJson(response("none", extra = ""))
        assertNull(none.installTargetOrNull())
        assertEquals(0L, none.effectiveCacheTtlSeconds)
    }

    @Test
    fun offeredUpdateIsRejectedWhenNotNewerIncompleteOrNonPositive() {
        // In order: a target not newer than current, a missing and a blank download URL, a current
        // build of 0, a zero artifact size and a target without an id.
        listOf(
            response("force_update", targetBuild = 20),
            response("optional_update", extra = ""),
            response("optional_update", extra = """"downloadUrl":"  ","""),
            response("none", extra = "").replace(""""build":20""", """"build":0"""),
            response("optional_update", sizeBytes = 0),
            response("optional_update").replace(""""id":"rel_21",""", ""),
        ).forEach { raw ->
            assertTrue(raw, runCatching { AppUpdateCheckResponse.fromJson(raw) }.exceptionOrNull() is IllegalArgumentException)
        }
    }
}
