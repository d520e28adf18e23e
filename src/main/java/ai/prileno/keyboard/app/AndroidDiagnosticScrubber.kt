/*
 * Strips credentials, user content, local paths and URL query data from diagnostic strings and
 * metadata maps. scrubMetadata walks the map in order, cleans each key with scrubIdentifier and
 * drops forbidden keys. Text values under path, route or url keys go through scrubRouteOrUrl, and
 * other text goes through scrubTechnicalMessage; Integer and Flag values pass through unchanged.
 * scrubTechnicalMessage runs a fixed chain of regex replacements and then truncates the result.
 * All state is constant limits and precompiled patterns, so calls need no setup or ordering.
 */
package ai.prileno.keyboard.app

import java.util.Locale

object AndroidDiagnosticScrubber {
    private const val MAX_IDENTIFIER_CHARS = 192
    /**
     * 16384 chars, applied after every replacement, so redaction markers count toward it.
     */
    private const val MAX_MESSAGE_CHARS = 16 * 1024
    /**
     * Only kept keys count; dropped or forbidden keys don't use up the cap.
     */
    private const val MAX_METADATA_FIELDS = 96

    // Canonical keys (lowercase, letters and digits only) whose values are never kept.
    private val forbiddenFields = setOf(
        "authorization", "cookie", "setcookie",
        "accesstoken", "refreshtoken", "sessiontoken", "apikey", "clientsecret",
        "password", "passcode", "smscode", "verificationcode",
        "paymentsignature", "paymentreceipt", "receipt", "signature", "signedurl",
        "osssecuritytoken", "privatekey", "dsns", "dsn", "secret",
        "requestbody", "responsebody", "rawframe", "rawwebsocketframe", "websocketframe",
        "keyboardtext", "editortext", "clipboard", "clipboardtext", "transcript",
        "transcripttext", "prompt", "prompttext", "generatedtext", "generatedcontent",
        "sourcetext", "finaltext", "finalcontent", "selectedtext", "composingtext",
        "preedit", "candidatetext", "replytext", "ocrtext", "text", "payload",
        "imagebytes", "audiobytes", "imagedata", "audiodata",
        "localpath", "filepath", "localuri", "fileuri", "uri",
        "assetid", "assetids", "assetidentifier", "assetidentifiers",
        "localidentifier", "contentfingerprint", "email", "phone",
        "adoptionfinalcontent", "adoptionfinalcontentpayload",
    )

    /**
     * The replacement keeps the scheme word, so 'Bearer abc.def==' becomes 'Bearer [REDACTED]'.
     */
    private val bearer = Regex("(?i)\\b(Bearer|Basic)\\s+[A-Za-z0-9._~+/-]+=*")
    /**
     * Group 1 is the key name and group 2 the separator, either = or : or a JSON
     * quote-colon-quote; the output always uses '=', so '"apiKey":"abc"' becomes
     * '"apiKey=[REDACTED]"'.
     */
    private val keyedSecret = Regex(
        "(?i)" +
            "(authorization|access[_-]?token|refresh[_-]?token|session[_-]?token|api[_-]?key|" +
            "client[_-]?secret|password|passcode|sms[_-]?code|verification[_-]?code|cookie|" +
            "payment[_-]?receipt|receipt|signature|security[_-]?token|dsn)" +
            "(\\s*[=:]\\s*|\\\"\\s*:\\s*\\\")" +
            "[^\\s,;}&\\\"]+",
    )
    /**
     * Group 1 keeps the ? or & and the name with '=', so '?signature=abc&x=1' becomes
     * '?signature=[REDACTED]&x=1'.
     */
    private val signedUrlSecret = Regex(
        "(?i)([?&](?:access[_-]?token|refresh[_-]?token|session[_-]?token|api[_-]?key|" +
            "client[_-]?secret|password|passcode|sms[_-]?code|signature|" +
            "x-oss-security-token|x-oss-signature|ossaccesskeyid|" +
            "x-amz-signature|x-amz-security-token|x-amz-credential|" +
            "x-goog-signature|x-goog-credential)=)[^&#\\s]+",
    )
    private val urlUserInfo = Regex("(?i)([A-Za-z][A-Za-z0-9+.-]*://)[^\\s/@]+@")
    /**
     * The query and any trailing fragment are matched together, so one marker replaces both.
     */
    private val urlWithQuery = Regex("([A-Za-z][A-Za-z0-9+.-]*://[^\\s?#]+)\\?[^\\s#]*(?:#[^\\s]*)?")
    /**
     * Runs after the query pass, which already removed the fragment of any URL that had a query,
     * so only query-less URLs match here.
     */
    private val urlWithFragment = Regex("([A-Za-z][A-Za-z0-9+.-]*://[^\\s#]+)#[^\\s]*")
    private val databaseDsn = Regex("(?i)\\b(?:postgres(?:ql)?|mysql|redis|mongodb(?:\\+srv)?):\\/\\/[^\\s\"']+")
    private val jwt = Regex("\\beyJ[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\b")
    /**
     * The lazy .*? spans line breaks but stops at the first END marker, so two keys become two
     * markers.
     */
    private val privateKey = Regex(
        "-----BEGIN [^-\\n]*PRIVATE KEY-----.*?-----END [^-\\n]*PRIVATE KEY-----",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )
    private val localUri = Regex("(?i)\\b(?:file|content)://[^\\s]+")
    private val localPath = Regex("(?<![A-Za-z0-9])/(?:data|storage|sdcard|private|Users)/[^\\s,;]+")

    fun scrubMetadata(
        metadata: Map<String, AndroidDiagnosticValue>,
    ): Map<String, AndroidDiagnosticValue> {
        // linkedMapOf keeps the input's iteration order.
        val result = linkedMapOf<String, AndroidDiagnosticValue>()
        metadata.forEach { (rawKey, value) ->
            if (result.size >= MAX_METADATA_FIELDS) return@forEach
            val key = scrubIdentifier(rawKey).lowercase(Locale.ROOT)
            // Drops '-', '_', '.' and ':', so 'Access-Token' becomes 'accesstoken' and matches
            // forbiddenFields.
            val normalized = key.filter(Char::isLetterOrDigit)
            if (key.isBlank() || normalized in forbiddenFields) return@forEach

            val safeValue = when (value) {
                is AndroidDiagnosticValue.Text -> if (isRouteOrUrlField(normalized)) {
                    // A local resource, or a value that scrubs to blank, drops the whole entry.
                    scrubRouteOrUrl(value.value)?.let(AndroidDiagnosticValue::Text) ?: return@forEach
                } else {
                    // Blank text yields null from scrubTechnicalMessage, so the key is kept with
                    // an empty string.
                    AndroidDiagnosticValue.Text(scrubTechnicalMessage(value.value).orEmpty())
                }
                is AndroidDiagnosticValue.Integer,
                is AndroidDiagnosticValue.Flag -> value
            }
            // Raw keys that clean to the same key, like 'User Id' and 'user_id', keep only the
            // later value.
            result[key] = safeValue
        }
        return result
    }

    /**
     * Returns null for null, empty or whitespace-only input.
     */
    fun scrubTechnicalMessage(value: String?): String? {
        if (value.isNullOrBlank()) return null
        // Order matters: specific secrets and DSNs are masked before the generic user-info, query
        // and fragment passes, and local URI and path passes run last.
        return value
            .replace(bearer) { "${it.groupValues[1]} [REDACTED]" }
            .replace(keyedSecret) { "${it.groupValues[1]}=[REDACTED]" }
            .replace(signedUrlSecret) { "${it.groupValues[1]}[REDACTED]" }
            .replace(databaseDsn) { "${it.value.substringBefore("://")}://[REDACTED]" }
            .replace(urlUserInfo) { "${it.groupValues[1]}[REDACTED]@" }
            .replace(jwt, "[REDACTED_JWT]")
            .replace(privateKey, "[REDACTED_PRIVATE_KEY]")
            .replace(urlWithQuery, "$1?[REDACTED_QUERY]")
            .replace(urlWithFragment, "$1#[REDACTED_FRAGMENT]")
            .replace(localUri, "[REDACTED_URI]")
            .replace(localPath, "[REDACTED_PATH]")
            .take(MAX_MESSAGE_CHARS)
    }

    /**
     * Matches keys equal to or ending in path, route or url, e.g. 'callbackurl'; 'localpath' and
     * 'filepath' never get here because they are forbidden.
     */
    private fun isRouteOrUrlField(canonicalKey: String): Boolean =
        canonicalKey == "path" || canonicalKey.endsWith("path") ||
            canonicalKey == "route" || canonicalKey.endsWith("route") ||
            canonicalKey.endsWith("routetemplate") || canonicalKey == "url" ||
            canonicalKey.endsWith("url")

    // Keeps only the scheme, host and path; local resources are dropped entirely.
    private fun scrubRouteOrUrl(value: String): String? {
        if (looksLikeLocalResource(value)) return null
        val withoutQuery = value.substringBefore('?').substringBefore('#')
        return scrubTechnicalMessage(urlUserInfo.replace(withoutQuery) { it.groupValues[1] })
            ?.takeIf(String::isNotBlank)
    }

    private fun looksLikeLocalResource(value: String): Boolean {
        val normalized = value.trim()
        return normalized.startsWith("file://", ignoreCase = true) ||
            normalized.startsWith("content://", ignoreCase = true) ||
            listOf("/Users/", "/private/", "/var/", "/data/", "/storage/", "/sdcard/")
                .any(normalized::startsWith)
    }

    /**
     * Each char other than ASCII letters, digits, '.', '_', ':' and '-' becomes '_', then the
     * result is cut to 192 chars. Whitespace is replaced too, so only empty input ends up as
     * 'unknown'.
     */
    fun scrubIdentifier(value: String): String {
        val safe = value.replace(Regex("[^A-Za-z0-9._:-]"), "_")
            .take(MAX_IDENTIFIER_CHARS)
        return safe.ifBlank { "unknown" }
    }
}
