package ai.prileno.keyboard.rime

import ai.prileno.keyboard.rime.ime.RimePinyinCompositionEngine
import ai.prileno.keyboard.rime.ime.TextInputSession

/**
 * Wraps the native session in a pinyin composition engine; does not deploy or read the workspace.
 */
fun assembleChineseInputEngine(
    session: NativeRimeCandidateSession,
    requirement: ChineseInputEngineRequirement =
        ChineseInputEngineRequirement(ChineseInputPersistenceProfile.WritablePersonalized),
): ChineseInputEngineLease {
    // Ownership of session passes to the returned lease, which closes it when the lease is closed.
    val engine = TextInputSession(RimePinyinCompositionEngine(session))
    return ChineseInputEngineLease(
        engine = engine,
        session = session,
        requirement = requirement,
    )
}
