// Stand-in for the app's backend, which cannot be had here (see BackendStandIn.kt). Not the product's server.
// Adoption and product-analytics batches with per-event receipts, client config, feedback, and app updates: the newest
// published release, the update check against it, update events, and 426 for older builds while a release is forced.
package standin.backend

import ai.prileno.keyboard.app.BuildConfig
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** A published release; [apk] stands in for its package (the backend's releases carry the app's signer). */
internal class StandInRelease(val id: String, val version: String, val build: Long, val forced: Boolean, val downloadUrl: String) {
    val notes = "新版本 $version（$build）已发布。"
    val apk = "Stand-in package of ${BuildConfig.APPLICATION_ID} $version ($build)".toByteArray()

    fun json() = buildJsonObject {
        put("id", id)
        put("version", version)
        put("build", build)
    }
}

internal class StandInEvents {
    private val adoption = HashMap<String, JsonObject>()
    private val analytics = HashSet<String>()
    private val updateEvents = HashSet<String>()
    private var feedbackCount = 0

    /** The newest published release, if any; each publication is a new revision of the update configuration. */
    var release: StandInRelease? = null
        private set
    private var revision = 0L

    /** The newest build that has called: a release published without its build number comes one after it. */
    var newestClientBuild = 0L

    /** What was received, in order, for tests to read: accepted analytics event names, feedback attachment sizes (0: none). */
    val analyticsNames = ArrayList<String>()
    val feedbackAttachmentBytes = ArrayList<Int>()

    fun clientConfig(): JsonObject = buildJsonObject {
        putJsonObject("productAnalytics") {
            put("enabled", true)
            put("expiresAt", iso(Instant.now().plus(POLICY_TTL)))
        }
    }

    /** Receipts in batch order: accepted, duplicate (same event again), conflict (same id, other content) or rejected. */
    fun adoption(user: StandInUser, body: JsonObject): JsonObject {
        val events = batch(body, Int.MAX_VALUE)
        return buildJsonObject {
            putJsonArray("receipts") {
                events.forEachIndexed { index, event ->
                    val envelope = event["envelope"]?.obj() ?: fail(400, "INVALID_REQUEST", "envelope is required.")
                    val eventId = envelope.need("eventId")
                    val key = user.id + "/" + eventId
                    val (disposition, reason) = when {
                        adoption[key] == event -> "duplicate" to null
                        adoption[key] != null -> "conflict" to "EVENT_ID_REUSED"
                        envelope.num("schemaVersion") != 2L -> "rejected" to "UNSUPPORTED_SCHEMA_VERSION"
                        envelope.str("eventName").isNullOrBlank() -> "rejected" to "UNKNOWN_EVENT_NAME"
                        else -> "accepted".also { adoption[key] = event } to null
                    }
                    add(buildJsonObject {
                        put("index", index)
                        put("eventId", eventId)
                        put("disposition", disposition)
                        reason?.let { put("reason", it) }
                    })
                }
            }
        }
    }

    /** Receipts in batch order: accepted, duplicate or rejected with a code. The reply holds nothing but receipts. */
    fun analytics(user: StandInUser, body: JsonObject): JsonObject {
        val events = batch(body, 50)
        return buildJsonObject {
            putJsonArray("receipts") {
                events.forEachIndexed { index, event ->
                    val eventId = event.str("eventId")
                    val name = event.str("name")
                    val source = event["properties"]?.obj()?.str("source")
                    val code = when {
                        eventId.isNullOrBlank() -> "INVALID_EVENT_ID"
                        "${user.id}/$eventId" in analytics -> null
                        event.num("schemaVersion") != 3L -> "UNSUPPORTED_SCHEMA_VERSION"
                        name !in ANALYTICS_EVENTS -> "UNKNOWN_EVENT_NAME"
                        source !in ANALYTICS_SOURCES -> "INVALID_EVENT_PROPERTY"
                        name == "purchase_started" && event["properties"]?.obj()?.str("product_id").isNullOrBlank() ->
                            "MISSING_REQUIRED_PROPERTY"
                        else -> null
                    }
                    val status = when {
                        code != null -> "rejected"
                        analytics.add("${user.id}/$eventId") -> "accepted".also { analyticsNames += name.orEmpty() }
                        else -> "duplicate"
                    }
                    add(buildJsonObject {
                        put("index", index)
                        eventId?.let { put("eventId", it) }
                        put("status", status)
                        code?.let { put("code", it) }
                    })
                }
            }
        }
    }

    private fun batch(body: JsonObject, max: Int): List<JsonObject> {
        val events = body["events"] as? JsonArray ?: fail(400, "INVALID_REQUEST", "events is required.")
        if (events.size !in 1..max) fail(400, "INVALID_REQUEST", "events must hold 1 to $max events.")
        return events.map { it.obj() ?: fail(400, "INVALID_REQUEST", "events must be objects.") }
    }

    /** Publishes the release {version: "NAME" or "NAME+BUILD", forced}; its package is served under [downloadBase]. */
    fun publish(body: JsonObject, downloadBase: String): JsonObject {
        val (version, named) = body.need("version").split('+', limit = 2).let { it[0] to it.getOrNull(1) }
        val build = named?.let { it.toLongOrNull()?.takeIf { build -> build > 0 } ?: fail(400, "INVALID_REQUEST", "build must be positive.") }
            ?: (maxOf(newestClientBuild, release?.build ?: 0) + 1)
        if (build <= (release?.build ?: 0)) fail(409, "RELEASE_NOT_NEWER", "已发布的版本比它新。")
        val id = newId("rel_", 8)
        val published = StandInRelease(id, version, build, body.flag("forced") == true, "$downloadBase/downloads/$id.apk")
        release = published
        revision++
        return JsonObject(published.json() + ("forced" to JsonPrimitive(published.forced)) + ("downloadUrl" to JsonPrimitive(published.downloadUrl)))
    }

    /** Offers the newest release to an older build: forced when it was published so, else optional; otherwise none. */
    fun checkUpdate(body: JsonObject): JsonObject {
        listOf("platform", "channel", "appId", "locale").forEach(body::need)
        val build = body.num("build")?.takeIf { it > 0 } ?: fail(400, "INVALID_REQUEST", "build must be positive.")
        val offered = release?.takeIf { it.build > build }
        return buildJsonObject {
            put("schemaVersion", 1)
            put("configRevision", revision)
            putJsonObject("current") {
                put("version", body.need("version"))
                put("build", build)
            }
            if (offered == null) {
                put("action", "none")
                put("decisionReason", "no_newer_release")
            } else {
                put("stable", offered.json())
                put("target", offered.json())
                if (offered.forced) put("minimum", offered.json())
                put("action", if (offered.forced) "force_update" else "optional_update")
                put("decisionReason", if (offered.forced) "below_minimum" else "newer_release")
                put("downloadUrl", offered.downloadUrl)
                putJsonObject("artifact") {
                    put("sha256", MessageDigest.getInstance("SHA-256").digest(offered.apk).joinToString("") { "%02x".format(it) })
                    put("sizeBytes", offered.apk.size)
                    put("signerSHA256", BuildConfig.CANONICAL_SIGNER_SHA256)
                }
                put("releaseNotes", offered.notes)
            }
            put("cacheTTLSeconds", 0)
        }
    }

    /** A forced release refuses the calls of older builds with 426 UPGRADE_REQUIRED, naming the release to install. */
    fun requireCurrent(clientBuild: Long) {
        val forced = release?.takeIf { it.forced && clientBuild < it.build } ?: return
        throw StandInFailure(426, "UPGRADE_REQUIRED", "请更新到 ${forced.version} 后继续使用。", details = buildJsonObject {
            put("targetReleaseId", forced.id)
            put("targetVersion", forced.version)
            put("targetBuild", forced.build)
            put("configRevision", revision)
        })
    }

    fun updateEvent(body: JsonObject): JsonObject {
        val eventId = body.need("eventId")
        if (!Regex("[A-Za-z0-9_-]{8,128}").matches(eventId)) fail(400, "INVALID_REQUEST", "eventId is invalid.")
        if (body.str("event") !in UPDATE_EVENTS) fail(400, "INVALID_REQUEST", "event is unknown.")
        if (!body.need("targetReleaseId").startsWith("rel_")) fail(400, "INVALID_REQUEST", "targetReleaseId is invalid.")
        return buildJsonObject { put("eventId", eventId); put("alreadyRecorded", !updateEvents.add(eventId)) }
    }

    fun feedback(payload: JsonObject, attachmentBytes: Int?): JsonObject {
        payload.need("category")
        payload.need("message")
        if (attachmentBytes != null && attachmentBytes > MAX_ATTACHMENT_BYTES) fail(413, "ATTACHMENT_TOO_LARGE", "附件超过 512 KB。")
        feedbackCount++
        feedbackAttachmentBytes += attachmentBytes ?: 0
        return buildJsonObject {
            put("feedbackId", "fb_$feedbackCount")
            put("attachmentBytes", attachmentBytes ?: 0)
            put("receivedAt", iso(Instant.now()))
        }
    }

    private companion object {
        val POLICY_TTL: Duration = Duration.ofHours(1)
        const val MAX_ATTACHMENT_BYTES = 512 * 1024
        val ANALYTICS_EVENTS = setOf("paywall_viewed", "purchase_started")
        val ANALYTICS_SOURCES = setOf("settings", "onboarding", "keyboard_upsell", "deeplink", "unknown", "home")
        val UPDATE_EVENTS = setOf(
            "prompt_shown", "dismissed", "download_started", "download_completed",
            "verify_failed", "installer_opened", "update_succeeded", "canceled",
        )
    }
}
