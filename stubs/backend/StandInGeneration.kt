// Stand-in for the app's backend, which cannot be had here (see BackendStandIn.kt). Not the product's server.
// Image assets and their uploads, the help-reply and opening-line streams, outcomes and the stats counted from them.
// Replies are composed from the request's own text, images and template, not by a model.
package standin.backend

import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal class StandInGeneration(
    private val accounts: StandInAccounts,
    private val templates: StandInTemplates,
    private val baseUrl: () -> String,
) {
    private class Asset(
        val id: String, val user: StandInUser, val kind: String, val key: String, val contentType: String,
        val byteSize: Long, val width: Long?, val height: Long?, val token: String, val created: JsonObject,
    ) {
        var etag: String? = null
        var uploadedAt: String? = null
    }
    private class Attempt(val user: StandInUser, val candidateIds: List<String>)
    private class Stats {
        var generated = 0
        var accepted = 0
        var savedSeconds = 0L
        val days = HashSet<LocalDate>()
    }

    private val assets = LinkedHashMap<String, Asset>()
    private val attempts = HashMap<String, Attempt>()
    private val replays = HashMap<String, List<JsonObject>>()
    private val outcomeEvents = HashSet<String>()
    private val stats = HashMap<String, Stats>()

    fun createAsset(user: StandInUser, body: JsonObject, kind: String): JsonObject {
        val key = body.need("idempotencyKey")
        assets.values.firstOrNull { it.user == user && it.kind == kind && it.key == key }?.let { return it.created }
        val contentType = body.need("contentType")
        if (!contentType.startsWith("image/")) fail(415, "UNSUPPORTED_MEDIA_TYPE", "只支持图片。")
        val byteSize = body.num("byteSize")?.takeIf { it > 0 } ?: fail(400, "INVALID_REQUEST", "byteSize must be positive.")
        if (byteSize > MAX_ASSET_BYTES) fail(413, "ASSET_TOO_LARGE", "图片太大。")
        val width = body.num("declaredWidth")
        val height = body.num("declaredHeight")
        if ((kind == HELP || width != null || height != null) && !(width != null && width > 0 && height != null && height > 0)) {
            fail(400, "INVALID_REQUEST", "declaredWidth and declaredHeight must be positive.")
        }
        val id = newId(if (kind == HELP) "hra_" else "ssa_")
        val token = newId("", 16)
        val created = buildJsonObject {
            put("assetId", id)
            put("requestId", newId("req_"))
            put("status", "awaiting_upload")
            put("contentType", contentType)
            putJsonObject("upload") {
                put("method", "PUT")
                put("url", "${baseUrl()}/uploads/$id?token=$token")
                putJsonObject("requiredHeaders") { put("Content-Type", contentType) }
            }
        }
        assets[id] = Asset(id, user, kind, key, contentType, byteSize, width, height, token, created)
        return created
    }

    /** PUT to the upload URL handed out above: no Authorization, the token in the URL is the credential. */
    fun upload(assetId: String, token: String?, contentType: String?, bytes: ByteArray): String {
        val asset = assets[assetId]?.takeIf { it.token == token } ?: fail(403, "UPLOAD_URL_INVALID", "上传地址无效。")
        if (contentType?.substringBefore(';')?.trim() != asset.contentType) fail(400, "UPLOAD_CONTENT_TYPE_MISMATCH", "图片类型不符。")
        if (bytes.size.toLong() != asset.byteSize) fail(400, "UPLOAD_SIZE_MISMATCH", "图片大小与声明不符。")
        asset.etag = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        asset.uploadedAt = iso(Instant.now())
        return asset.etag!!
    }

    fun completeAsset(user: StandInUser, assetId: String, kind: String, body: JsonObject): JsonObject {
        body.need("idempotencyKey")
        val asset = ownedAsset(user, assetId, kind) ?: fail(404, "ASSET_NOT_FOUND", "图片不存在。")
        if (asset.etag == null) fail(409, "ASSET_NOT_UPLOADED", "图片尚未上传。")
        return buildJsonObject {
            put("assetId", asset.id)
            put("requestId", newId("req_"))
            put("status", "stored")
            put("contentType", asset.contentType)
            put("byteSize", asset.byteSize)
            asset.width?.let { put("width", it) }
            asset.height?.let { put("height", it) }
            put("etag", asset.etag)
            put("uploadedAt", asset.uploadedAt)
        }
    }

    private fun ownedAsset(user: StandInUser, assetId: String, kind: String) =
        assets[assetId]?.takeIf { it.user == user && it.kind == kind }

    private fun storedAssets(user: StandInUser, ids: List<String>, kind: String): List<Asset> =
        ids.map { id -> ownedAsset(user, id, kind)?.takeIf { it.etag != null } ?: fail(409, "ASSET_NOT_READY", "图片尚未上传完成。") }

    /** The frames answering a help-reply start frame: ready, deltas and final, or one error frame. */
    fun helpReply(user: StandInUser, start: JsonObject): List<JsonObject> = try {
        if (start.str("type") != "start") fail(400, "INVALID_START_FRAME", "首帧必须是 start。")
        val replayKey = user.id + "/help/" + start.need("idempotencyKey")
        replays[replayKey] ?: run {
            val template = templates.find(start.need("templateId")) ?: fail(404, "UNKNOWN_TEMPLATE", "模板已下架，请刷新。")
            val mode = start.str("replyCountMode") ?: "single"
            if (mode !in template.modes) {
                if (mode == "multiple") fail(409, "MULTIPLE_PROMPT_NOT_CONFIGURED", "该模板暂不支持多条回复。")
                fail(400, "INVALID_REPLY_COUNT_MODE", "replyCountMode is invalid.")
            }
            val material = if (start.str("sourceKind") == "images") {
                val ids = start.strings("assetIds").orEmpty()
                if (ids.size !in 1..3 || ids.toSet().size != ids.size) fail(400, "INVALID_REQUEST", "assetIds must be 1 to 3 unique ids.")
                storedAssets(user, ids, HELP).mapIndexed { index, asset -> "第${index + 1}张图（${asset.width}×${asset.height}）" }
            } else {
                start.str("sourceText").orEmpty().split(CLAUSE_BREAK).map(String::trim).filter(String::isNotEmpty)
            }
            if (!accounts.spendUnit(user)) fail(402, "INSUFFICIENT_CREDITS", "今日免费次数已用完，开通会员即可继续使用。")
            val attemptId = newId("hr_")
            val texts = (0 until if (mode == "multiple") 3 else 1).map { index -> helpReplyText(template, material, index) }
            val ids = texts.indices.map { "cand_${it + 1}" }
            recordGeneration(user, attemptId, ids)
            val deltas = texts.map(::chunks).let { pieces ->
                (0 until pieces.maxOf { it.size }).map { step ->
                    buildJsonObject {
                        put("type", "delta")
                        putJsonArray("deltas") {
                            pieces.forEachIndexed { index, parts ->
                                parts.getOrNull(step)?.let { add(buildJsonObject { put("candidateId", ids[index]); put("contentDelta", it) }) }
                            }
                        }
                    }
                }
            }
            listOf(buildJsonObject {
                put("type", "ready")
                put("attemptId", attemptId)
                put("templateId", template.id)
                put("schemaVersion", 1)
                put("provider", "standin")
                put("model", "standin-compose")
            }) + deltas + buildJsonObject {
                put("type", "final")
                put("attemptId", attemptId)
                putJsonObject("result") {
                    putJsonArray("candidates") {
                        texts.forEachIndexed { index, text -> add(buildJsonObject { put("id", ids[index]); put("content", text) }) }
                    }
                    put("primaryCandidateId", ids.first())
                }
            }
        }.also { replays[replayKey] = it }
    } catch (failure: StandInFailure) {
        listOf(errorFrame(failure))
    }

    private fun helpReplyText(template: StandInTemplate, material: List<String>, index: Int): String {
        val clause = material.getOrNull((material.size - 1 - index).mod(material.size.coerceAtLeast(1))) ?: template.displayName
        return when (index % 3) {
            0 -> "${template.emoji} 关于「$clause」，${template.displayName}地说：我一直在听。"
            1 -> "「$clause」这句我记下了，${template.displayName}版回你：换我来逗你开心。"
            else -> "$clause？${template.displayName}的答案是：下次我先开口。"
        }
    }

    /** The frames answering an opening-lines start frame: started, deltas, candidates and final, or one error frame. */
    fun openingLines(user: StandInUser, pathAssetId: String, start: JsonObject): List<JsonObject> = try {
        if (start.str("type") != "start") fail(400, "INVALID_START_FRAME", "首帧必须是 start。")
        val replayKey = user.id + "/opening/" + start.need("idempotencyKey")
        replays[replayKey] ?: run {
            val images = storedAssets(user, (listOf(pathAssetId) + start.strings("assetIds").orEmpty()).distinct(), SCREENSHOT)
            if (!accounts.spendUnit(user)) fail(402, "INSUFFICIENT_CREDITS", "今日免费次数已用完，开通会员即可继续使用。")
            val style = start.str("style") ?: "natural"
            val context = start.str("context")?.takeIf { it.isNotBlank() }
            val texts = (0 until 3).map { index -> openingText(images, index, context) }
            val generationId = newId("og_")
            val ids = texts.indices.map { "candidate_${it + 1}" }
            recordGeneration(user, generationId, ids)
            fun candidates(values: List<String>) = buildJsonArray {
                values.forEachIndexed { index, text ->
                    add(buildJsonObject { put("text", text); put("candidateId", ids[index]); put("styleKey", style) })
                }
            }
            val pieces = texts.map(::chunks)
            val deltas = (0 until pieces.maxOf { it.size }).map { step ->
                buildJsonObject {
                    put("type", "delta")
                    put("generationId", generationId)
                    put("candidates", candidates(pieces.map { it.getOrNull(step).orEmpty() }))
                }
            }
            listOf(buildJsonObject {
                put("type", "started")
                put("generationId", generationId)
                put("assetId", pathAssetId)
            }) + deltas + listOf("candidates", "final").map { type ->
                buildJsonObject { put("type", type); put("generationId", generationId); put("candidates", candidates(texts)) }
            }
        }.also { replays[replayKey] = it }
    } catch (failure: StandInFailure) {
        listOf(errorFrame(failure))
    }

    private fun openingText(images: List<Asset>, index: Int, context: String?): String {
        val image = images[index % images.size]
        val shape = if ((image.height ?: 0) >= (image.width ?: 0)) "竖屏" else "横屏"
        val size = if (image.width != null) "${image.width}×${image.height}" else "${image.byteSize / 1024}KB"
        return when (index % 3) {
            0 -> "看了你这张${shape}截图（$size），忍不住想认识一下你。"
            1 -> "${images.size}张截图里我最在意第${index % images.size + 1}张，能讲讲它背后的故事吗？"
            else -> "${context ?: "这张${size}的截图"}很有意思，能多聊聊吗？"
        }
    }

    private fun errorFrame(failure: StandInFailure) = buildJsonObject {
        put("type", "error")
        put("code", failure.code)
        put("message", failure.message)
        put("retryable", failure.retryable)
    }

    private fun recordGeneration(user: StandInUser, id: String, candidateIds: List<String>) {
        attempts[id] = Attempt(user, candidateIds)
        stats.getOrPut(user.id, ::Stats).apply {
            generated++
            days += LocalDate.now(ZoneOffset.UTC)
        }
    }

    /** An outcome for a help-reply attempt or an opening generation; a repeated event id is recorded once. */
    fun outcome(user: StandInUser, attemptId: String, body: JsonObject): JsonObject {
        val attempt = attempts[attemptId]?.takeIf { it.user == user } ?: fail(404, "UNKNOWN_ATTEMPT", "生成记录不存在。")
        val outcome = body.need("clientOutcome")
        val eventId = body.need("clientOutcomeEventId")
        val length = body.num("generatedTextLength")?.takeIf { it >= 0 } ?: fail(400, "INVALID_REQUEST", "generatedTextLength is required.")
        body.str("candidateId")?.let { if (it !in attempt.candidateIds) fail(400, "UNKNOWN_CANDIDATE", "候选不存在。") }
        val first = outcomeEvents.add(eventId)
        // Anything but leaving the result counts as the user taking a reply; typing it would take about a second a character.
        if (first && outcome != "result_exited") {
            stats.getOrPut(user.id, ::Stats).apply {
                accepted++
                savedSeconds += length
            }
        }
        return buildJsonObject {
            put("attemptId", attemptId)
            put("clientOutcomeEventId", eventId)
            put("alreadyRecorded", !first)
        }
    }

    fun stats(user: StandInUser): JsonObject {
        val counts = stats.getOrPut(user.id, ::Stats)
        return buildJsonObject {
            put("generatedReplies", counts.generated)
            put("acceptedReplies", counts.accepted)
            put("estimatedSavedSeconds", counts.savedSeconds)
            put("estimatedSavedMinutes", counts.savedSeconds / 60)
            put("usageDays", counts.days.size)
        }
    }

    private fun chunks(text: String): List<String> {
        val points = text.codePoints().toArray()
        return points.indices.chunked(CHUNK).map { range -> String(points, range.first(), range.size) }
    }

    companion object {
        const val HELP = "help"
        const val SCREENSHOT = "screenshot"
        private const val CHUNK = 6
        private const val MAX_ASSET_BYTES = 10L * 1024 * 1024
        private val CLAUSE_BREAK = Regex("[\\s，。！？、；,.!?;]+")
    }
}
