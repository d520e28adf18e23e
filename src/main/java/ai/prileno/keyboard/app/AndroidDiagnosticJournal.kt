/*
 * Appends scrubbed diagnostic events as one JSON object per line to segment files under a
 * directory, with one open segment per process role, and exports a recent slice of those lines.
 * `append` encodes an event and compacts it if it is too large. Under a shared lock it then writes
 * to the role's current segment, rotating on size or age. It also periodically deletes expired
 * files and trims each role to byte and file caps. `exportNewest` rereads every segment in the
 * directory, keeps current-schema lines inside a time window, and returns the newest ones that fit
 * a byte cap, in time order. The lock guards the writer map and the maintenance timestamp, and
 * `close` releases all writers.
 */
package ai.prileno.keyboard.app

import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Clocks and caps are constructor parameters whose defaults are the companion constants and the
 * system clocks.
 */
class AndroidDiagnosticJournal(
    private val directory: File,
    private val processName: String,
    private val processId: Int,
    private val launchId: String = UUID.randomUUID().toString(),
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val elapsedRealtimeMs: () -> Long = { SystemClock.elapsedRealtime() },
    private val retentionMs: Long = RETENTION_MS,
    private val roleByteCap: Long = ROLE_BYTE_CAP,
    private val segmentByteCap: Long = SEGMENT_BYTE_CAP,
    private val roleFileCap: Int = ROLE_FILE_CAP,
) {
    // State of one role's open segment. `bytesWritten` starts from the file's existing length
    // because the stream appends. `lastEventAtMs` is written back as the file's modification time
    // on rotation and close, so retention and trimming order segments by their last event.
    private data class Writer(
        var index: Int,
        var file: File,
        var output: FileOutputStream,
        val openedAtMs: Long,
        var bytesWritten: Long,
        var lastEventAtMs: Long,
    )

    // `bytes` already ends with the newline, so chosen lines can be concatenated directly.
    internal data class ExportLine(val timestampMs: Long, val bytes: ByteArray)

    private val lock = Any()
    // Holds at most one writer per role, and trimming never deletes a file held here.
    private val writers = mutableMapOf<AndroidDiagnosticProcessRole, Writer>()
    private val diagnosticProcessName = AndroidDiagnosticScrubber.scrubIdentifier(processName)
    // Each character outside letters, digits, dot, underscore and hyphen becomes an underscore,
    // and the result is cut to 96 characters; for example "app:ime" becomes "app_ime". A blank
    // result becomes "unknown".
    private val safeProcessName = processName.replace(Regex("[^A-Za-z0-9._-]"), "_").take(96).ifBlank { "unknown" }
    // Baseline for each event's `elapsedMs`.
    private val launchElapsedMs = elapsedRealtimeMs()
    private var lastMaintenanceMs = Long.MIN_VALUE

    // Startup maintenance runs over every role while no writer is open yet.
    init {
        directory.mkdirs()
        val initialMs = nowMs()
        trimExpiredFiles(initialMs)
        AndroidDiagnosticProcessRole.entries.forEach(::trimRoleToCap)
        lastMaintenanceMs = initialMs
    }

    // The default `moment` is captured on the calling thread before any locking. An event still
    // over `MAX_EVENT_BYTES` after compaction is dropped without any report.
    fun append(
        level: AndroidDiagnosticLevel,
        role: AndroidDiagnosticProcessRole,
        category: String,
        eventName: String,
        message: String? = null,
        metadata: Map<String, AndroidDiagnosticValue> = emptyMap(),
        throwable: Throwable? = null,
        moment: AndroidDiagnosticMoment = captureMoment(),
    ) {
        val timestampMs = moment.timestampMs
        // Clamped to zero for a moment captured before this journal was built.
        val elapsedMs = (moment.elapsedRealtimeMs - launchElapsedMs).coerceAtLeast(0L)
        val encoded = encodeLine(
            timestampMs,
            elapsedMs,
            moment.threadName,
            moment.threadId,
            level,
            role,
            category,
            eventName,
            message,
            metadata,
            throwable,
        ).toByteArray(Charsets.UTF_8) + NEWLINE
        val line = if (encoded.size <= MAX_EVENT_BYTES) {
            encoded
        } else {
            // Oversized event: retry with trimmed metadata and message, dropping the exception details.
            val compactMetadata = metadata.entries
                .take(MAX_COMPACT_METADATA_FIELDS)
                .associate { it.key to when (val value = it.value) {
                    is AndroidDiagnosticValue.Text -> AndroidDiagnosticValue.Text(value.value.take(MAX_COMPACT_TEXT_CHARS))
                    is AndroidDiagnosticValue.Integer -> value
                    is AndroidDiagnosticValue.Flag -> value
                } }.toMutableMap()
            // Both entries are put after compaction, so a caller key with the same name is
            // overwritten. The exception survives only as its class name.
            compactMetadata["event_truncated"] = AndroidDiagnosticValue.Flag(true)
            throwable?.javaClass?.name?.let { compactMetadata["exception_class"] = AndroidDiagnosticValue.Text(it) }
            encodeLine(
                timestampMs,
                elapsedMs,
                moment.threadName,
                moment.threadId,
                level,
                role,
                category,
                eventName,
                message?.take(MAX_COMPACT_MESSAGE_CHARS),
                compactMetadata.toMap(),
                null,
            ).toByteArray(Charsets.UTF_8) + NEWLINE
        }
        if (line.size > MAX_EVENT_BYTES) return
        synchronized(lock) {
            // The first write for a role opens index 0. `launchId` is in the file name, so each
            // launch writes its own files.
            var writer = writers.getOrPut(role) { openWriter(role, index = 0) }
            var rotated = false
            // Rotation happens when the line would overflow the segment or the segment is an hour
            // old. For example, 262,000 bytes written plus a 200-byte line exceeds 262,144, so the
            // next index is opened.
            if (
                writer.bytesWritten + line.size > segmentByteCap ||
                timestampMs - writer.openedAtMs >= SEGMENT_MAX_AGE_MS
            ) {
                writer.output.flush()
                writer.output.close()
                // Stamps the closed segment with its last event time rather than its close time.
                writer.file.setLastModified(writer.lastEventAtMs)
                writer = openWriter(role, writer.index + 1)
                writers[role] = writer
                rotated = true
            }
            writer.output.write(line)
            writer.bytesWritten += line.size
            writer.lastEventAtMs = timestampMs
            // Maintenance runs after a rotation, when the clock went backwards, or when 60 seconds
            // have passed. The active file is stamped first so its modification time matches the
            // newest event when files are compared.
            if (rotated || timestampMs < lastMaintenanceMs || timestampMs - lastMaintenanceMs >= MAINTENANCE_INTERVAL_MS) {
                writer.output.flush()
                writer.file.setLastModified(timestampMs)
                trimExpiredFiles(timestampMs)
                trimRoleToCap(role, activeFile = writer.file)
                lastMaintenanceMs = timestampMs
            }
        }
    }

    fun captureMoment(): AndroidDiagnosticMoment {
        val thread = Thread.currentThread()
        return AndroidDiagnosticMoment(
            timestampMs = nowMs(),
            elapsedRealtimeMs = elapsedRealtimeMs(),
            threadName = thread.name,
            threadId = thread.id,
        )
    }

    // Returns null when no line qualifies or when even the newest line exceeds `byteCap`.
    internal fun exportNewest(
        windowMs: Long = EXPORT_WINDOW_MS,
        byteCap: Int = EXPORT_BYTE_CAP,
    ): AndroidDiagnosticExport? = synchronized(lock) {
        require(windowMs > 0)
        require(byteCap > 0)
        writers.values.forEach { it.output.flush() }
        val nowMs = nowMs()
        // Reads files of every role, process and launch in the directory. It keeps only lines from
        // `windowMs` ago up to five minutes in the future.
        val candidates = (directory.listFiles().orEmpty())
            .asSequence()
            .filter { it.isFile && it.extension == FILE_EXTENSION }
            .flatMap { file ->
                readExportLines(file, nowMs - windowMs, nowMs + FUTURE_TOLERANCE_MS).asSequence()
            }
            .sortedBy { it.timestampMs }
            .toList()
        if (candidates.isEmpty()) return null
        val latest = candidates.last().timestampMs
        // Re-anchors the window on the newest line. With the clock at 10:00, a two-hour window and
        // a line at 10:03, lines before 08:03 are dropped.
        val windowed = candidates.dropWhile { it.timestampMs < latest - windowMs }
        // Keep the newest lines that fit into the byte cap.
        val chosen = mutableListOf<ExportLine>()
        var bytes = 0
        // Walks from newest to oldest and stops at the first line that does not fit, so the result
        // is a contiguous newest run.
        for (line in windowed.asReversed()) {
            if (bytes + line.bytes.size > byteCap) break
            chosen += line
            bytes += line.bytes.size
        }
        if (chosen.isEmpty()) return null
        val output = ByteArray(bytes)
        var offset = 0
        // `chosen` is newest first, so reversing it restores time order.
        chosen.asReversed().forEach { line ->
            line.bytes.copyInto(output, offset)
            offset += line.bytes.size
        }
        AndroidDiagnosticExport(
            bytes = output,
            eventCount = chosen.size,
            truncated = chosen.size < candidates.size,
        )
    }

    // Each step is wrapped so one failing writer does not stop the rest. After clearing, a later
    // `append` reopens index 0 of that role in append mode.
    fun close() = synchronized(lock) {
        writers.values.forEach {
            runCatching { it.output.flush() }
            runCatching { it.output.close() }
            runCatching { it.file.setLastModified(it.lastEventAtMs) }
        }
        writers.clear()
    }

    // File names follow role-process-pid-launch-index.ndjson. If the file reports no modification
    // time, the open time stands in as its last event.
    private fun openWriter(role: AndroidDiagnosticProcessRole, index: Int): Writer {
        val file = File(directory, "${role.wireValue}-$safeProcessName-$processId-$launchId-$index.${FILE_EXTENSION}")
        val openedMs = nowMs()
        val output = FileOutputStream(file, true)
        val existingBytes = file.length()
        val lastEvent = file.lastModified().takeIf { it > 0L } ?: openedMs
        return Writer(index, file, output, openedMs, existingBytes, lastEvent)
    }

    // The process name, process id and thread id are combined with the caller's metadata, and a
    // caller key of the same name replaces them. Keys are written in sorted order, and the
    // metadata object is omitted when scrubbing leaves nothing.
    private fun encodeLine(
        timestampMs: Long,
        elapsedMs: Long,
        threadName: String,
        threadId: Long,
        level: AndroidDiagnosticLevel,
        role: AndroidDiagnosticProcessRole,
        category: String,
        eventName: String,
        message: String?,
        metadata: Map<String, AndroidDiagnosticValue>,
        throwable: Throwable?,
    ): String = buildJsonObject {
        put("schemaVersion", 1)
        put("timestamp", Instant.ofEpochMilli(timestampMs).toString())
        put("elapsedMs", elapsedMs)
        put("level", level.wireValue)
        put("processRole", role.wireValue)
        put("launchId", launchId)
        put("thread", AndroidDiagnosticScrubber.scrubTechnicalMessage(threadName).orEmpty())
        put("category", AndroidDiagnosticScrubber.scrubIdentifier(category))
        put("event", AndroidDiagnosticScrubber.scrubIdentifier(eventName))
        AndroidDiagnosticScrubber.scrubTechnicalMessage(message)?.let { put("message", it) }
        val combinedMetadata = AndroidDiagnosticScrubber.scrubMetadata(
            mapOf(
                "process_name" to AndroidDiagnosticValue.Text(diagnosticProcessName),
                "process_id" to AndroidDiagnosticValue.Integer(processId.toLong()),
                "thread_id" to AndroidDiagnosticValue.Integer(threadId),
            ) + metadata,
        )
        if (combinedMetadata.isNotEmpty()) {
            put(
                "metadata",
                buildJsonObject {
                    combinedMetadata.toSortedMap().forEach { (key, value) -> put(key, value.toJson()) }
                },
            )
        }
        throwable?.let { put("exception", it.toDiagnosticJson()) }
    }.toString()

    // A file that cannot be read yields no lines. Blank lines are skipped, and so are oversized,
    // unparsable or other-schema lines and those without a timestamp, since `Instant.parse(null)`
    // throws inside `runCatching`.
    private fun readExportLines(file: File, cutoffMs: Long, futureLimitMs: Long): List<ExportLine> =
        runCatching {
            file.useLines { lines ->
                lines.mapNotNull { line ->
                    if (line.isBlank()) return@mapNotNull null
                    val lineBytes = line.toByteArray(Charsets.UTF_8)
                    if (lineBytes.size > MAX_EVENT_BYTES) return@mapNotNull null
                    val timestampMs = runCatching {
                        val element = JSON.parseToJsonElement(line).jsonObject
                        // Compares the JSON text of the field with "1", so a string "1" also
                        // passes.
                        if (element["schemaVersion"]?.jsonPrimitive?.content != SCHEMA_VERSION.toString()) return@runCatching null
                        Instant.parse(element["timestamp"]?.jsonPrimitive?.content).toEpochMilli()
                    }.getOrNull() ?: return@mapNotNull null
                    if (timestampMs < cutoffMs || timestampMs > futureLimitMs) return@mapNotNull null
                    ExportLine(timestampMs, lineBytes + NEWLINE)
                }.toList()
            }
        }.getOrDefault(emptyList())

    // Deletes files in any role or launch whose modification time is older than the retention
    // period (48 hours by default), except files held by open writers.
    private fun trimExpiredFiles(nowMs: Long = this.nowMs()) {
        val cutoff = nowMs - retentionMs
        (directory.listFiles().orEmpty())
            .filter { it.isFile && it.extension == FILE_EXTENSION && it.lastModified() < cutoff }
            .forEach { file ->
                if (writers.values.none { it.file == file }) file.delete()
            }
    }

    // Deletes a role's oldest files first, by modification time and then name, until both caps
    // hold. Open files are skipped, and a failed delete leaves the totals unchanged. For example,
    // 34 files under the byte cap with a file cap of 32 lose their two oldest deletable files.
    private fun trimRoleToCap(role: AndroidDiagnosticProcessRole, activeFile: File? = null) {
        val files = directory.listFiles().orEmpty()
            .filter { it.isFile && it.extension == FILE_EXTENSION && it.name.startsWith("${role.wireValue}-") }
            .sortedWith(compareBy<File> { it.lastModified() }.thenBy { it.name })
            .toMutableList()
        var bytes = files.sumOf { it.length() }
        var count = files.size
        for (file in files) {
            if (bytes <= roleByteCap && count <= roleFileCap) break
            if (file == activeFile || writers.values.any { it.file == file }) continue
            val size = file.length()
            if (file.delete()) {
                bytes -= size
                count -= 1
            }
        }
    }

    // Keeps only stack frames from the app package, at most 128, each cut to 1,024 characters.
    // Causes and suppressed exceptions recurse only while depth is below 4, so at most five levels
    // appear, and only a direct self-cause is skipped.
    private fun Throwable.toDiagnosticJson(depth: Int = 0): JsonObject = buildJsonObject {
        put("className", this@toDiagnosticJson.javaClass.name)
        AndroidDiagnosticScrubber.scrubTechnicalMessage(message)?.let { put("message", it) }
        val frames = stackTrace
            .filter { it.className.startsWith(APP_PACKAGE_PREFIX) }
            .take(MAX_APP_STACK_FRAMES)
            .map { it.toString().take(MAX_STACK_FRAME_CHARS) }
        if (frames.isNotEmpty()) {
            put("appStack", buildJsonArray { frames.forEach { add(JsonPrimitive(it)) } })
        }
        if (depth < MAX_EXCEPTION_DEPTH) {
            cause?.takeIf { it !== this@toDiagnosticJson }?.let { put("cause", it.toDiagnosticJson(depth + 1)) }
            val suppressed = suppressed.take(MAX_SUPPRESSED)
            if (suppressed.isNotEmpty()) {
                put("suppressed", buildJsonArray { suppressed.forEach { add(it.toDiagnosticJson(depth + 1)) } })
            }
        }
    }

    // Text values are scrubbed again here, after `scrubMetadata`. Integers and flags become JSON
    // numbers and booleans.
    private fun AndroidDiagnosticValue.toJson(): JsonElement = when (this) {
        is AndroidDiagnosticValue.Text -> JsonPrimitive(AndroidDiagnosticScrubber.scrubTechnicalMessage(value).orEmpty())
        is AndroidDiagnosticValue.Integer -> JsonPrimitive(value)
        is AndroidDiagnosticValue.Flag -> JsonPrimitive(value)
    }

    // With the defaults, a role holds at most 2 MiB, about eight full 256 KiB segments, and at
    // most 32 files.
    companion object {
        const val SCHEMA_VERSION = 1
        const val RETENTION_MS = 48L * 60L * 60L * 1_000L
        const val EXPORT_WINDOW_MS = 2L * 60L * 60L * 1_000L
        const val EXPORT_BYTE_CAP = 512 * 1024
        const val FUTURE_TOLERANCE_MS = 5L * 60L * 1_000L
        const val ROLE_BYTE_CAP = 2L * 1024L * 1024L
        const val ROLE_FILE_CAP = 32
        const val SEGMENT_BYTE_CAP = 256L * 1024L
        const val SEGMENT_MAX_AGE_MS = 60L * 60L * 1_000L

        private const val FILE_EXTENSION = "ndjson"
        private const val MAX_COMPACT_METADATA_FIELDS = 12
        private const val MAX_COMPACT_MESSAGE_CHARS = 2 * 1024
        private const val MAX_COMPACT_TEXT_CHARS = 512
        private const val MAX_EXCEPTION_DEPTH = 4
        private const val MAX_APP_STACK_FRAMES = 128
        private const val MAX_EVENT_BYTES = 64 * 1024
        private const val MAX_STACK_FRAME_CHARS = 1024
        private const val MAX_SUPPRESSED = 8
        private const val MAINTENANCE_INTERVAL_MS = 60_000L
        private const val APP_PACKAGE_PREFIX = "ai.prileno.keyboard."
        /**
         * Used only to parse lines back during export.
         */
        private val JSON = Json { ignoreUnknownKeys = true }
        private val NEWLINE = byteArrayOf('\n'.code.toByte())
    }
}
