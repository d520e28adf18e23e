/*
 * Binds a document session to an engine generation and an input requirement, which defaults to a
 * writable personalized profile.
 */
package ai.prileno.keyboard.rime

import ai.prileno.keyboard.rime.ime.DocumentSessionId

data class RimeEngineClaim(
    val sessionId: DocumentSessionId,
    val generation: RimeEngineGeneration,
    val requirement: ChineseInputEngineRequirement = ChineseInputEngineRequirement(
        ChineseInputPersistenceProfile.WritablePersonalized,
    ),
)
