/*
 * Forwards each help-reply image asset step to an API client without changing arguments or
 * results; createAsset returns the HelpReplyAssetUpload that uploadAsset then takes along with the
 * file.
 */
package ai.prileno.keyboard.app.helpreply

import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.ApiError
import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.CreateHelpReplyAssetRequest
import ai.prileno.keyboard.core.HelpReplyAsset
import ai.prileno.keyboard.core.HelpReplyAssetUpload
import java.io.File
import java.io.IOException

internal class AgentKeyboardHelpReplyImageAssetTransport(
    private val apiClient: () -> AgentKeyboardApiClient,
) : HelpReplyImageAssetTransport {
    override fun createAsset(session: AuthSession, request: CreateHelpReplyAssetRequest): HelpReplyAssetUpload {
        return apiClient().createHelpReplyAsset(session, request)
    }

    /**
     * Errors from the client propagate unchanged; the annotation declares them for Java callers.
     */
    @Throws(ApiError::class, IOException::class)
    override fun uploadAsset(upload: HelpReplyAssetUpload, file: File, contentType: String) {
        apiClient().uploadHelpReplyAsset(upload, file, contentType)
    }

    override fun completeAsset(session: AuthSession, assetId: String, idempotencyKey: String): HelpReplyAsset {
        return apiClient().completeHelpReplyAsset(session, assetId, idempotencyKey)
    }
}
