/*
 * Wraps the backend's JSON HTTP API for the keyboard app. Each public method picks an HTTP method,
 * a path, an optional JSON body and an optional Authorization value, sends them through
 * executeResponse (execute keeps only the body), and passes the text to a model's fromJson. Every
 * connection comes from connectionFactory, and build-metadata headers go on backend calls but not
 * on direct file uploads. A non-2xx status becomes an ApiError from ApiErrorMapper, and on backend
 * calls an UpgradeRequired error is first handed to onUpgradeRequired. The create-asset calls
 * return the upload targets that the upload methods need.
 */
package ai.prileno.keyboard.core

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.serialization.json.jsonObject

/**
 * Paths are resolved with URL(baseUrl, path), and every path here starts with a slash, so any path
 * part of baseUrl is replaced and only its scheme, host and port remain. The default factory casts
 * the opened connection, so a non-HTTP URL fails with ClassCastException.
 */
class AgentKeyboardApiClient(
    private val baseUrl: URL,
    private val clientBuildMetadata: ClientBuildMetadata,
    private val connectionFactory: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
    private val onUpgradeRequired: (ApiError.UpgradeRequired) -> Unit = {}
) {
    // Needs no session; the number is split by PhoneNumberParts and sent as that object's own
    // JSON.
    fun requestPhoneCode(phoneE164: String): PhoneCodeRequestResult {
        val parts = PhoneNumberParts.fromE164(phoneE164)
        val raw = execute(
            method = "POST",
            path = "/v1/auth/phone/code",
            body = parts.toJsonString()
        )
        return PhoneCodeRequestResult.fromJson(raw)
    }

    // The body is built by hand from the same two parts plus the code, and the reply must be a
    // JSON object or parsing throws.
    fun verifyPhoneCode(phoneE164: String, code: String): AuthSession {
        val parts = PhoneNumberParts.fromE164(phoneE164)
        val raw = execute(
            method = "POST",
            path = "/v1/auth/phone/verify",
            body = jsonObjectOf(
                "countryCode" to jsonString(parts.countryCode),
                "phoneNumber" to jsonString(parts.phoneNumber),
                "code" to jsonString(code)
            ).toString()
        )
        return AuthSession.fromJsonObject(agentJson.parseToJsonElement(raw).jsonObject)
    }

    // The refresh token travels in the body and no Authorization header is sent, so this works
    // without a usable access token.
    fun refreshSession(refreshToken: String): AuthSession {
        val raw = execute(
            method = "POST",
            path = "/v1/auth/session/refresh",
            body = jsonObjectOf("refreshToken" to jsonString(refreshToken)).toString()
        )
        return AuthSession.fromJsonObject(agentJson.parseToJsonElement(raw).jsonObject)
    }

    // Uses executeResponse rather than execute because the snapshot also reads response headers
    // through response::header.
    fun templates(session: AuthSession): HelpReplyTemplateSnapshot {
        val response = executeResponse(
            method = "GET",
            path = "/v1/keyboard/templates",
            authorization = session.authorizationHeader
        )
        // Network and HTTP errors come from executeResponse before this try and pass through
        // unchanged. Here an ApiError is rethrown as-is, while any other parse exception, or a
        // snapshot failing isValid, becomes BadResponse.
        return try {
            HelpReplyTemplateSnapshot.fromJson(
                response.body,
                responseMetadata = HelpReplyTemplateResponseHeaders.parse(response::header)
            ).takeIf { it.isValid() } ?: throw ApiError.BadResponse
        } catch (error: ApiError) {
            throw error
        } catch (_: Exception) {
            throw ApiError.BadResponse
        }
    }

    fun templateLayout(session: AuthSession): TemplateLayoutSnapshot {
        val raw = execute(
            method = "GET",
            path = "/v1/me/templates/layout",
            authorization = session.authorizationHeader
        )
        // The shared parser gives load, save and reset the same BadResponse rules.
        return parseTemplateLayoutResponse(raw)
    }

    fun saveTemplateLayout(session: AuthSession, request: TemplateLayoutSaveRequest): TemplateLayoutSnapshot {
        // An invalid request throws IllegalArgumentException before any connection is opened.
        require(request.isValid)
        val raw = execute(
            method = "PUT",
            path = "/v1/me/templates/layout",
            body = request.toJsonString(),
            authorization = session.authorizationHeader
        )
        return parseTemplateLayoutResponse(raw)
    }

    fun resetTemplateLayout(session: AuthSession, request: TemplateLayoutResetRequest): TemplateLayoutSnapshot {
        // As in save, validation happens locally before the network call; this request also sends
        // a JSON body.
        require(request.isValid())
        val raw = execute(
            method = "DELETE",
            path = "/v1/me/templates/layout",
            body = request.toJsonString(),
            authorization = session.authorizationHeader
        )
        return parseTemplateLayoutResponse(raw)
    }

    fun credits(session: AuthSession): CreditSummary {
        // The query string is part of the relative spec, so URL resolution keeps schemaVersion=2
        // on the request.
        return CreditSummary.fromJson(
            execute(
                method = "GET",
                path = "/v1/me/credits?schemaVersion=2",
                authorization = session.authorizationHeader
            )
        )
    }

    fun billingProducts(session: AuthSession): BillingProductsResponse {
        return BillingProductsResponse.fromJson(
            execute(
                method = "GET",
                path = "/v1/billing/products",
                authorization = session.authorizationHeader
            )
        )
    }

    // Same endpoint as billingProducts; only the schemaVersion query differs, and the reply is
    // parsed into the V2 model.
    fun billingProductsV2(session: AuthSession): BillingProductsV2Response {
        return BillingProductsV2Response.fromJson(
            execute(
                method = "GET",
                path = "/v1/billing/products?schemaVersion=2",
                authorization = session.authorizationHeader
            )
        )
    }

    fun createBillingOrder(session: AuthSession, request: CreateBillingOrderRequest): CreateBillingOrderResponse {
        return CreateBillingOrderResponse.fromJson(
            execute(
                method = "POST",
                path = "/v1/billing/orders",
                body = request.toJsonString(),
                authorization = session.authorizationHeader
            )
        )
    }

    fun createAlipayAppPayment(
        session: AuthSession,
        orderId: String,
        request: CreateAlipayAppPaymentRequest
    ): CreateAlipayAppPaymentResponse {
        // orderId goes through urlEncode so it stays inside a single path segment.
        return CreateAlipayAppPaymentResponse.fromJson(
            execute(
                method = "POST",
                path = "/v1/billing/orders/${orderId.urlEncode()}/alipay/app-payments",
                body = request.toJsonString(),
                authorization = session.authorizationHeader
            )
        )
    }

    fun recordAlipayClientResult(
        session: AuthSession,
        paymentId: String,
        request: RecordAlipayClientResultRequest
    ): RecordAlipayClientResultResponse {
        // paymentId is encoded into the path the same way as the order id above.
        return RecordAlipayClientResultResponse.fromJson(
            execute(
                method = "POST",
                path = "/v1/billing/payments/${paymentId.urlEncode()}/alipay/client-results",
                body = request.toJsonString(),
                authorization = session.authorizationHeader
            )
        )
    }

    fun stats(session: AuthSession): HomeStatsSummary {
        return HomeStatsSummary.fromJson(
            execute(
                method = "GET",
                path = "/v1/me/stats",
                authorization = session.authorizationHeader
            )
        )
    }

    // Sends no Authorization header, so the policy can be fetched before sign-in.
    fun productAnalyticsClientPolicy(): ProductAnalyticsClientPolicy {
        return ProductAnalyticsClientPolicy.fromClientConfigJson(
            execute(
                method = "GET",
                path = "/v1/client-config"
            )
        )
    }

    fun createHelpReplyAsset(session: AuthSession, request: CreateHelpReplyAssetRequest): HelpReplyAssetUpload {
        return HelpReplyAssetUpload.fromJson(
            execute(
                method = "POST",
                path = "/v1/help-reply-assets",
                body = request.toJsonString(),
                authorization = session.authorizationHeader
            )
        )
    }

    fun completeHelpReplyAsset(session: AuthSession, assetId: String, idempotencyKey: String): HelpReplyAsset {
        // The idempotencyKey is the only body field.
        return HelpReplyAsset.fromJson(
            execute(
                method = "POST",
                path = "/v1/help-reply-assets/${assetId.urlEncode()}/complete",
                body = jsonObjectOf("idempotencyKey" to jsonString(idempotencyKey)).toString(),
                authorization = session.authorizationHeader
            )
        )
    }

    fun uploadHelpReplyAsset(upload: HelpReplyAssetUpload, file: File, contentType: String): String {
        // uploadAsset always sends PUT, so a target that asks for any other method is rejected
        // before the file is opened.
        if (!upload.method.equals("PUT", ignoreCase = true)) {
            throw ApiError.BadResponse
        }
        return uploadAsset(
            uploadUrl = upload.uploadUrl,
            requiredHeaders = upload.requiredHeaders,
            file = file,
            contentType = contentType
        )
    }

    fun createScreenshotAsset(session: AuthSession, request: CreateScreenshotAssetRequest): ScreenshotAssetUpload {
        return ScreenshotAssetUpload.fromJson(
            execute(
                method = "POST",
                path = "/v1/screenshot-assets",
                body = request.toJsonString(),
                authorization = session.authorizationHeader
            )
        )
    }

    fun completeScreenshotAsset(session: AuthSession, assetId: String, idempotencyKey: String): ScreenshotAsset {
        return ScreenshotAsset.fromJson(
            execute(
                method = "POST",
                path = "/v1/screenshot-assets/${assetId.urlEncode()}/complete",
                body = jsonObjectOf("idempotencyKey" to jsonString(idempotencyKey)).toString(),
                authorization = session.authorizationHeader
            )
        )
    }

    fun uploadScreenshotAsset(upload: ScreenshotAssetUpload, file: File, contentType: String): String {
        // Unlike the help-reply target, uploadUrl is nullable here; null and blank both give
        // BadResponse.
        val uploadUrl = upload.uploadUrl?.takeIf { it.isNotBlank() } ?: throw ApiError.BadResponse
        return uploadAsset(
            uploadUrl = uploadUrl,
            requiredHeaders = upload.requiredHeaders,
            file = file,
            contentType = contentType
        )
    }

    // Streams a local file straight to the given URL. No build-metadata or Authorization headers
    // are added; only requiredHeaders and a Content-Type are sent. The response body is returned
    // even when it is empty.
    private fun uploadAsset(
        uploadUrl: String,
        requiredHeaders: Map<String, String>,
        file: File,
        contentType: String
    ): String {
        // An empty file fails here, e.g. a file of length 0 fails the `<= 0L` check, and so does a
        // directory or a missing path.
        if (uploadUrl.isBlank() || !file.isFile || file.length() <= 0L) {
            throw ApiError.BadResponse
        }
        val url = URL(uploadUrl)
        val connection = connectionFactory(url)
        connection.requestMethod = "PUT"
        connection.doOutput = true
        // Fixed-length mode sends the file without buffering it in memory, and the declared length
        // must match the bytes written.
        connection.setFixedLengthStreamingMode(file.length())
        // Content-Length is dropped from requiredHeaders because streaming mode already sets it
        // from file.length().
        requiredHeaders
            .filterKeys { !it.equals("Content-Length", ignoreCase = true) }
            .forEach { (name, value) -> connection.setRequestProperty(name, value) }
        // The caller's contentType is only a fallback; a Content-Type in requiredHeaders, matched
        // in any letter case, wins.
        if (requiredHeaders.keys.none { it.equals("Content-Type", ignoreCase = true) }) {
            connection.setRequestProperty("Content-Type", contentType)
        }
        file.inputStream().use { input ->
            connection.outputStream.use { output ->
                input.copyTo(output)
            }
        }
        val status = connection.responseCode
        // errorStream can be null when the server sends no body, so orEmpty turns it into "" for
        // the error mapper.
        val raw = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader(Charsets.UTF_8)
            ?.use { it.readText() }
            .orEmpty()
        // Upload failures skip the onUpgradeRequired callback that backend calls trigger.
        if (status !in 200..299) {
            throw ApiErrorMapper.fromHttp(status, raw)
        }
        return raw
    }

    // The reply is returned as raw text without parsing.
    fun reportHelpReplyOutcome(session: AuthSession, attemptId: String, payload: HelpReplyOutcomePayload): String {
        return execute(
            method = "POST",
            path = "/v1/help-replies/${attemptId.urlEncode()}/outcome",
            body = payload.toJsonString(),
            authorization = session.authorizationHeader
        )
    }

    fun reportScreenshotOpeningOutcome(
        session: AuthSession,
        generationId: String,
        payload: ScreenshotOpeningOutcomePayload
    ): String {
        return execute(
            method = "POST",
            path = "/v1/screenshot-opening-generations/${generationId.urlEncode()}/outcomes",
            body = payload.toJsonString(),
            authorization = session.authorizationHeader
        )
    }

    fun reportAdoptionEvents(session: AuthSession, request: AdoptionBatchRequest): AdoptionBatchResponse {
        // execute is inside this try, so connection IOExceptions also become BadResponse here,
        // while HTTP errors keep their mapped ApiError type.
        return try {
            AdoptionBatchResponse.fromJson(
                execute(
                    method = "POST",
                    path = "/v1/me/adoption/events",
                    body = request.toJsonString(),
                    authorization = session.authorizationHeader
                )
            )
        } catch (error: ApiError) {
            throw error
        } catch (_: Exception) {
            throw ApiError.BadResponse
        }
    }

    fun reportProductAnalyticsEvents(
        session: AuthSession,
        request: ProductAnalyticsBatchRequest
    ): ProductAnalyticsBatchResponse {
        // Same error handling as reportAdoptionEvents.
        return try {
            ProductAnalyticsBatchResponse.fromJson(
                execute(
                    method = "POST",
                    path = "/v1/me/analytics/events",
                    body = request.toJsonString(),
                    authorization = session.authorizationHeader
                )
            )
        } catch (error: ApiError) {
            throw error
        } catch (_: Exception) {
            throw ApiError.BadResponse
        }
    }

    // session may be null, in which case feedback is sent with no Authorization header.
    fun submitFeedback(session: AuthSession?, payload: SupportFeedbackPayload): String {
        val attachment = payload.attachment
        if (attachment != null) {
            // A non-null multipart reply is returned at once; otherwise the payload is posted as
            // plain JSON below.
            executeFeedbackMultipart(
                path = "/v1/support/feedback",
                payloadJson = payload.toJsonString(),
                attachment = attachment,
                authorization = session?.authorizationHeader
            )?.let { return it }
        }

        return execute(
            method = "POST",
            path = "/v1/support/feedback",
            body = payload.toJsonString(),
            authorization = session?.authorizationHeader
        )
    }

    fun checkAppUpdate(request: AppUpdateCheckRequest): AppUpdateCheckResponse {
        return AppUpdateCheckResponse.fromJson(
            execute(
                method = "POST",
                path = "/v1/app-updates/check",
                body = request.toJsonString()
            )
        )
    }

    fun reportAppUpdateEvent(request: AppUpdateEventRequest) {
        // allowEmptyResponse lets a 2xx reply with a blank body succeed, and the reply is
        // discarded.
        execute(
            method = "POST",
            path = "/v1/app-updates/events",
            body = request.toJsonString(),
            allowEmptyResponse = true
        )
    }

    private fun execute(
        method: String,
        path: String,
        body: String? = null,
        authorization: String? = null,
        allowEmptyResponse: Boolean = false
    ): String {
        // Drops the response headers.
        return executeResponse(method, path, body, authorization, allowEmptyResponse).body
    }

    private fun executeFeedbackMultipart(
        path: String,
        payloadJson: String,
        attachment: SupportFeedbackAttachment,
        authorization: String?
    ): String? {
        // A random UUID makes it very unlikely that the boundary text appears inside the JSON or
        // the attachment bytes.
        val boundary = "agent-keyboard-${UUID.randomUUID()}"
        // Only an initial capacity: payload characters plus attachment bytes plus 512 for part
        // headers. A 1,000-character payload with a 20,000-byte attachment starts at 21,512, and
        // the buffer grows if UTF-8 output is larger.
        val multipartBody = ByteArrayOutputStream(payloadJson.length + attachment.bytes.size + 512)
        fun ByteArrayOutputStream.writeUtf8(value: String) = write(value.toByteArray(Charsets.UTF_8))

        // Parts follow multipart/form-data framing with CRLF line ends: a "feedback" part holding
        // the JSON, then a "diagnostics" part holding the file bytes.
        multipartBody.writeUtf8("--$boundary\r\n")
        multipartBody.writeUtf8("Content-Disposition: form-data; name=\"feedback\"\r\n")
        multipartBody.writeUtf8("Content-Type: application/json; charset=utf-8\r\n\r\n")
        multipartBody.writeUtf8(payloadJson)
        multipartBody.writeUtf8("\r\n--$boundary\r\n")
        multipartBody.writeUtf8(
            "Content-Disposition: form-data; name=\"diagnostics\"; filename=\"${attachment.fileName}\"\r\n"
        )
        multipartBody.writeUtf8("Content-Type: ${attachment.contentType}\r\n\r\n")
        multipartBody.write(attachment.bytes)
        // The trailing "--" after the boundary marks the last part.
        multipartBody.writeUtf8("\r\n--$boundary--\r\n")

        val bodyBytes = multipartBody.toByteArray()
        val url = URL(baseUrl, path)
        val connection = connectionFactory(url)
        connection.requestMethod = "POST"
        // Same timeouts as executeResponse: 15 s to connect and 30 s to read.
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        clientBuildMetadata.headers().forEach { (name, value) ->
            connection.setRequestProperty(name, value)
        }
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization)
        }
        connection.doOutput = true
        // The whole body is already in memory, so its exact size can be declared up front.
        connection.setFixedLengthStreamingMode(bodyBytes.size)
        connection.outputStream.use { output ->
            output.write(bodyBytes)
        }

        val status = connection.responseCode
        val raw = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader(Charsets.UTF_8)
            ?.use { it.readText() }
            .orEmpty()

        if (status !in 200..299) {
            val error = ApiErrorMapper.fromHttp(status, raw)
            if (error is ApiError.UpgradeRequired) {
                onUpgradeRequired(error)
            }
            throw error
        }
        // Unlike executeResponse there is no allowEmptyResponse option, so a blank 2xx reply is
        // always an error.
        if (raw.isBlank()) {
            throw ApiError.BadResponse
        }
        return raw
    }

    private fun parseTemplateLayoutResponse(raw: String): TemplateLayoutSnapshot {
        return try {
            // Same normalization as templates: ApiError passes through, and any other failure or
            // an invalid snapshot becomes BadResponse.
            TemplateLayoutSnapshot.fromJson(raw).takeIf { it.isValid } ?: throw ApiError.BadResponse
        } catch (error: ApiError) {
            throw error
        } catch (_: Exception) {
            throw ApiError.BadResponse
        }
    }

    private fun executeResponse(
        method: String,
        path: String,
        body: String? = null,
        authorization: String? = null,
        allowEmptyResponse: Boolean = false
    ): AgentKeyboardHttpResponse {
        val url = URL(baseUrl, path)
        val connection = connectionFactory(url)
        connection.requestMethod = method
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("Accept", "application/json")
        // Authorization is set after the metadata headers, and setRequestProperty replaces an
        // existing value, so the session value wins on a name clash.
        clientBuildMetadata.headers().forEach { (name, value) ->
            connection.setRequestProperty(name, value)
        }
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization)
        }
        // Without fixed-length mode, HttpURLConnection buffers the written body to work out
        // Content-Length.
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.writer(Charsets.UTF_8).use { writer ->
                writer.write(body)
            }
        }

        // Reading responseCode sends the request and waits for the status line, so all headers and
        // the body must be set before this.
        val status = connection.responseCode
        val raw = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader(Charsets.UTF_8)
            ?.use { it.readText() }
            .orEmpty()

        if (status !in 200..299) {
            val error = ApiErrorMapper.fromHttp(status, raw)
            if (error is ApiError.UpgradeRequired) {
                onUpgradeRequired(error)
            }
            throw error
        }
        // A blank 2xx body is accepted only for callers that pass allowEmptyResponse, such as
        // reportAppUpdateEvent.
        if (raw.isBlank() && !allowEmptyResponse) {
            throw ApiError.BadResponse
        }
        // Header names are lowercased; the status line (null key) is skipped.
        return AgentKeyboardHttpResponse(
            body = raw,
            headers = connection.headerFields.orEmpty()
                .mapNotNull { (key, values) ->
                    key?.lowercase()?.let { it to values.firstOrNull().orEmpty() }
                }
                .toMap()
        )
    }
}
