package ai.prileno.keyboard.rime.ime

/**
 * Descriptor for the currently attached document session and engine lifetime.
 */
data class EngineSessionDescriptor(
    val documentSessionId: DocumentSessionId,
    val engineEpoch: EngineEpoch,
)
