package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.rime.ime.DocumentSessionId

/**
 * 宿主重启前记下的分条发送运行、原文档会话与所属稳定界面。
 */
internal data class SplitSendHostRestartPreparation(
    val runId: AtomicGenerationEpoch.Token,
    val previousSessionId: DocumentSessionId,
    val owningStableSurface: StableSurfaceState,
)
