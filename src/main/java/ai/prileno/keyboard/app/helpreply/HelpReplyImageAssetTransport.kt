package ai.prileno.keyboard.app.helpreply

import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.CreateHelpReplyAssetRequest
import ai.prileno.keyboard.core.HelpReplyAsset
import ai.prileno.keyboard.core.HelpReplyAssetUpload
import java.io.File

/**
 * The three backend steps of storing one help-reply image: create the asset, upload its bytes to
 * the URL the backend handed out, then complete it.
 */
internal interface HelpReplyImageAssetTransport {
    fun createAsset(session: AuthSession, request: CreateHelpReplyAssetRequest): HelpReplyAssetUpload

    fun uploadAsset(upload: HelpReplyAssetUpload, file: File, contentType: String)

    fun completeAsset(session: AuthSession, assetId: String, idempotencyKey: String): HelpReplyAsset
}
