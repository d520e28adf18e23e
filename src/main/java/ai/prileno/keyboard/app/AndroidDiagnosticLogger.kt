/*
 * Records diagnostic events from the app's processes into a per-process journal, using one
 * background daemon thread so callers do not wait on file writes. Creating the journal, appending
 * events, exporting and test swaps all run as closures taken from one bounded queue, one at a time
 * and in the order they were queued. Logging calls capture the time and calling thread right away
 * and then enqueue. When the queue is full, the event is counted per role instead, and that count
 * is added to the role's next written event or written as an overflow warning before export. Until
 * initialize is called, record discards events.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.SupportFeedbackAttachment
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.SystemClock
import java.io.File
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

object AndroidDiagnosticLogger {
  /**
   * When this many commands are waiting, record drops events and initialize gives up without
   * queueing journal creation.
   */
  const val WRITER_QUEUE_CAPACITY: Int = 256

  private const val DIRECTORY_NAME: String = "client_diagnostics"
  private const val ATTACHMENT_FILE_NAME: String = "android-diagnostics.ndjson"
  private const val ATTACHMENT_CONTENT_TYPE: String = "application/x-ndjson"
  private const val WRITER_DRAIN_TIMEOUT_SECONDS: Long = 5

  /**
   * Guards changes to journal and initializationQueued so the two flags move together.
   */
  private val lock = Any()

  private val writerQueue = ArrayBlockingQueue<() -> Unit>(WRITER_QUEUE_CAPACITY)

  /**
   * Starts when the object is first used. As a daemon thread, it does not keep the process alive.
   */
  private val writerThread = Thread(::runWriterLoop, "agent-keyboard-diagnostics").apply {
    isDaemon = true
    start()
  }

  @Volatile
  private var journal: AndroidDiagnosticJournal? = null

  @Volatile
  private var initializationQueued = false

  @Volatile
  private var commonMetadata: (() -> Map<String, AndroidDiagnosticValue>)? = null

  /**
   * Holds one counter for every role from the start, so getValue never misses.
   */
  private val droppedByRole = AndroidDiagnosticProcessRole.entries.associateWith {
    AtomicLong()
  }

  fun initialize(
    context: Context,
    journalFactory: (File, String, Int) -> AndroidDiagnosticJournal = { directory, processName, pid ->
      AndroidDiagnosticJournal(
        directory = directory,
        processName = processName,
        processId = pid,
      )
    },
  ) {
    // A lock-free check first, repeated under the lock so two racing callers cannot both queue
    // creation.
    if (journal != null || initializationQueued) return
    synchronized(lock) {
      if (journal != null || initializationQueued) return
      val application = context.applicationContext
      // This closure is evaluated on the writer thread at each write, so a changed backend
      // environment preference shows up in later events.
      commonMetadata = {
        val preferences = AppPrefs.prefs(application)
        val environment = AppBuildConfig.resolveBackendEnvironment(
          AppPrefs.backendEnvironmentRawOrNull(preferences),
        )
        mapOf(
        "app_version" to AndroidDiagnosticValue.Text("1.0.16"),
        "app_build" to AndroidDiagnosticValue.Integer(20L),
        "distribution_channel" to AndroidDiagnosticValue.Text(AppBuildConfig.distributionChannel),
        "backend_environment" to AndroidDiagnosticValue.Text(environment.name),
        "backend_host" to AndroidDiagnosticValue.Text(environment.defaultBaseUrl.host),
        "device_model" to AndroidDiagnosticValue.Text("${Build.MANUFACTURER} ${Build.MODEL}"),
        "system_version" to AndroidDiagnosticValue.Text("Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})"),
        "locale" to AndroidDiagnosticValue.Text(Locale.getDefault().toLanguageTag()),
      )
      }
      val processName = Application.getProcessName()
      val pid = Process.myPid()
      // Set before enqueueing so record accepts events at once. Those events are queued behind the
      // creation command, so they see the journal once it is set.
      initializationQueued = true
      // If the factory throws, journal stays null and the flag is cleared, so a later initialize
      // can retry. Events queued in between are skipped.
      val accepted = {
        val created = runCatching {
          journalFactory(File(application.noBackupFilesDir, DIRECTORY_NAME), processName, pid)
        }.getOrNull()
        synchronized(lock) {
          journal = created
          initializationQueued = false
        }
      }
      // A full queue means creation never runs, so the flag is reset to allow a retry.
      if (!writerQueue.offer(accepted)) {
        initializationQueued = false
      }
    }
  }

  fun debug(
    role: AndroidDiagnosticProcessRole,
    category: String,
    eventName: String,
    message: String? = null,
    metadata: Map<String, AndroidDiagnosticValue> = emptyMap(),
    throwable: Throwable? = null,
    logcatTag: String? = null,
  ) = record(AndroidDiagnosticLevel.Debug, role, category, eventName, message, metadata, throwable, logcatTag)

  fun info(
    role: AndroidDiagnosticProcessRole,
    category: String,
    eventName: String,
    message: String? = null,
    metadata: Map<String, AndroidDiagnosticValue> = emptyMap(),
    throwable: Throwable? = null,
    logcatTag: String? = null,
  ) = record(AndroidDiagnosticLevel.Info, role, category, eventName, message, metadata, throwable, logcatTag)

  fun warning(
    role: AndroidDiagnosticProcessRole,
    category: String,
    eventName: String,
    message: String? = null,
    metadata: Map<String, AndroidDiagnosticValue> = emptyMap(),
    throwable: Throwable? = null,
    logcatTag: String? = null,
  ) = record(AndroidDiagnosticLevel.Warning, role, category, eventName, message, metadata, throwable, logcatTag)

  fun error(
    role: AndroidDiagnosticProcessRole,
    category: String,
    eventName: String,
    message: String? = null,
    metadata: Map<String, AndroidDiagnosticValue> = emptyMap(),
    throwable: Throwable? = null,
    logcatTag: String? = null,
  ) = record(AndroidDiagnosticLevel.Error, role, category, eventName, message, metadata, throwable, logcatTag)

  /**
   * Blocks the caller for up to twice the drain timeout. Returns null when there is no journal,
   * nothing to export, or the writer does not respond in time.
   */
  internal fun exportForFeedback(): Pair<SupportFeedbackAttachment, AndroidDiagnosticExport>? =
    runOnWriterAndWait {
      val current = journal ?: return@runOnWriterAndWait null
      // Flushes the drop counters first so the exported bytes include the overflow warnings.
      appendPendingDropEvents(current)
      val export = current.exportNewest() ?: return@runOnWriterAndWait null
      SupportFeedbackAttachment(
        fileName = ATTACHMENT_FILE_NAME,
        contentType = ATTACHMENT_CONTENT_TYPE,
        bytes = export.bytes,
      ) to export
    }

  private fun record(
    level: AndroidDiagnosticLevel,
    role: AndroidDiagnosticProcessRole,
    category: String,
    eventName: String,
    message: String?,
    metadata: Map<String, AndroidDiagnosticValue>,
    throwable: Throwable?,
    logcatTag: String?,
  ) {
    if (journal == null && !initializationQueued) return
    // Captured on the calling thread so the thread name, ID and timestamp describe the caller, not
    // the writer. It falls back to the local captureMoment if there is no journal or the journal's
    // capture throws.
    val moment = journal?.let { current -> runCatching { current.captureMoment() }.getOrNull() } ?: captureMoment()
    val accepted: () -> Unit = {
      val currentJournal = journal
      if (currentJournal != null) {
        // Common metadata goes in first, caller keys override it, and dropped_event_count
        // overrides both. For example, a counter at 3 adds dropped_event_count 3 to this event and
        // resets to 0.
        val enrichedMetadata = buildMap {
          putAll(runCatching { commonMetadata?.invoke() ?: emptyMap() }.getOrDefault(emptyMap()))
          putAll(metadata)
          // Events dropped on queue overflow are reported with the role's next written event.
          val dropped = droppedByRole.getValue(role).getAndSet(0)
          if (dropped > 0) {
            put("dropped_event_count", AndroidDiagnosticValue.Integer(dropped))
          }
        }
        runCatching {
          currentJournal.append(
            level = level,
            role = role,
            category = category,
            eventName = eventName,
            message = message,
            metadata = enrichedMetadata,
            throwable = throwable,
            moment = moment,
          )
        }
      }
    }
    // A non-blocking offer, so logging never stalls the caller. The dropped event is only counted.
    if (!writerQueue.offer(accepted)) {
      droppedByRole.getValue(role).incrementAndGet()
    }
  }

  /**
   * The swap runs on the writer thread, so it comes after every command already queued.
   * checkNotNull throws if the swap timed out or failed.
   */
  internal fun installForTest(
    replacement: AndroidDiagnosticJournal?,
    metadata: () -> Map<String, AndroidDiagnosticValue> = { emptyMap() },
  ) {
    checkNotNull(
      runOnWriterAndWait {
        synchronized(lock) {
          journal?.close()
          journal = replacement
          initializationQueued = false
          commonMetadata = metadata
          droppedByRole.values.forEach { it.set(0) }
        }
      },
    )
  }

  /**
   * Writes one warning per role with a nonzero count and resets that counter.
   */
  private fun appendPendingDropEvents(journal: AndroidDiagnosticJournal) {
    AndroidDiagnosticProcessRole.entries.forEach { role ->
      val dropped = droppedByRole.getValue(role).getAndSet(0)
      if (dropped > 0) {
        runCatching {
          journal.append(
            level = AndroidDiagnosticLevel.Warning,
            role = role,
            category = "diagnostic.journal",
            eventName = "writer_queue_overflow",
            metadata = mapOf("dropped_event_count" to AndroidDiagnosticValue.Integer(dropped)),
          )
        }
      }
    }
  }

  /**
   * Exceptions from commands are swallowed and interrupts ignored so the single writer keeps
   * draining the queue.
   */
  private fun runWriterLoop() {
    runCatching {
      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
    }
    while (true) {
      val command = try {
        writerQueue.take()
      } catch (_: InterruptedException) {
        continue
      }
      runCatching { command() }
    }
  }

  private fun captureMoment(): AndroidDiagnosticMoment {
    val thread = Thread.currentThread()
    return AndroidDiagnosticMoment(
      timestampMs = System.currentTimeMillis(),
      elapsedRealtimeMs = SystemClock.elapsedRealtime(),
      threadName = thread.name,
      threadId = thread.id,
    )
  }

  private fun <T> runOnWriterAndWait(action: () -> T): T? {
    // Called from the writer itself, enqueueing and then waiting would deadlock, because the
    // thread cannot process its own queue while it blocks. So the action runs directly.
    if (Thread.currentThread() == writerThread) {
      return try {
        action()
      } catch (_: Throwable) {
        null
      }
    }
    val latch = CountDownLatch(1)
    // Written on the writer thread. The latch countDown happens-before await returns, so the
    // caller sees the value.
    var result: Result<T>? = null
    val accepted = {
      try {
        result = runCatching(action)
      } finally {
        latch.countDown()
      }
    }
    val enqueued = try {
      writerQueue.offer(accepted, WRITER_DRAIN_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    } catch (_: InterruptedException) {
      // Restores the interrupt flag for the caller and treats the action as not queued.
      Thread.currentThread().interrupt()
      false
    }
    if (!enqueued) return null
    val completed = try {
      latch.await(WRITER_DRAIN_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    } catch (_: InterruptedException) {
      Thread.currentThread().interrupt()
      false
    }
    // On timeout this returns null, but the queued action may still run later.
    if (!completed) return null
    return result?.getOrNull()
  }
}
