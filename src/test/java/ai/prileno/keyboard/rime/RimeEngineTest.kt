/*
 * Drives a Rime engine through Robolectric. Each test copies the runtime files from the app's
 * assets into a temporary directory and bootstraps the engine with factory-default pinyin
 * preferences. It then waits for a claim and sends commands one at a time, waiting for each
 * Applied result before the next. ShadowFileOs sends the engine's Os file calls to the real file
 * system. Cleanup closes the engine, waits for the thread named rime to end, and only then deletes
 * the directory.
 */
package ai.prileno.keyboard.rime

import ai.prileno.keyboard.rime.ime.HostTextEdit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileOs::class])
class RimeEngineTest {
    @Test
    fun typingNihaoOffersNiHaoAndSelectingItCommitsIt() = withClaim { engine, claim ->
        val typed = "nihao".map { execute(engine, claim, RimeEngineCommand.InputCode(it)) }.last()
        val niHao = typed.snapshot.candidates.first { it.text == "你好" }

        val selected = execute(engine, claim, RimeEngineCommand.SelectCandidate(niHao.id))

        assertEquals(HostTextEdit.InsertText("你好"), selected.hostEdit)
    }

    @Test
    fun lettersTypedAfterAPartialPickFollowIt() = withClaim { engine, claim ->
        val typed = "nihao".map { execute(engine, claim, RimeEngineCommand.InputCode(it)) }.last()
        // 拟 stands for only part of nihao, so this pick is partial and the rest of the input stays
        // in composition; if no candidate has that text, first throws and the test fails.
        execute(engine, claim, RimeEngineCommand.SelectCandidate(typed.snapshot.candidates.first { it.text == "拟" }.id))

        val appended = "ma".map { execute(engine, claim, RimeEngineCommand.InputCode(it)) }.last()

        // The raw input keeps all seven letters, and the display preedit leads with the picked
        // text; on failure the assertion message is the preedit itself.
        assertEquals("nihaoma", appended.snapshot.rawInput)
        assertTrue(appended.snapshot.displayPreedit, appended.snapshot.displayPreedit.startsWith("拟"))
    }

    private fun withClaim(block: (RimeEngine, RimeEngineClaim) -> Unit) {
        val assets = AssetManagerRimeSharedSupportAssetSource(RuntimeEnvironment.getApplication().assets)
        val root = Files.createTempDirectory("rime").toFile()
        val prepared = RimeRuntimePreparer(assets).prepare(RimeRuntimePaths.underNoBackupRoot(root))
        val engine = RimeEngine(RimeTextInputEngine())
        try {
            assertTrue(
                engine.prepare(
                    RimeConfigurationCommand.Bootstrap(prepared, "1", PinyinInputPreferences.factoryDefault),
                ),
            )
            block(engine, awaitClaim(engine))
        } finally {
            engine.close()
            // The lane closes the session and ends its thread before the runtime's files go.
            Thread.getAllStackTraces().keys.filter { it.name == "rime" }.forEach { it.join(10_000) }
            root.deleteRecursively()
        }
    }

    // Preparing runs on the engine's lane; a claim is granted once the runtime is deployed.
    private fun awaitClaim(engine: RimeEngine): RimeEngineClaim {
        // Polls every 50 ms for up to 60 seconds and returns the first claim that tryClaim grants.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
        while (System.nanoTime() < deadline) {
            engine.tryClaim("document", ChineseInputEngineRequirement(ChineseInputPersistenceProfile.WritablePersonalized))
                ?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("The Rime runtime was not prepared")
    }

    private fun execute(engine: RimeEngine, claim: RimeEngineClaim, command: RimeEngineCommand): RimeEngineResult.Applied {
        val results = LinkedBlockingQueue<RimeEngineResult>()
        // tryExecute must accept the command. The callback may run on another thread, so the
        // blocking queue hands its result back to the test thread.
        assertTrue(engine.tryExecute(claim, command) { results.put(it) })
        val result = results.poll(60, TimeUnit.SECONDS) ?: throw AssertionError("No result for $command")
        // Any result other than Applied ends the test with a ClassCastException.
        return result as RimeEngineResult.Applied
    }
}
