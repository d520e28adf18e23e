/*
 * Turns an Alipay payment result into a diagnostic record: the memo is trimmed and
 * whitespace-collapsed, then reduced to a keyword category and a SHA-256 hash. The status is kept
 * only if well formed. Each record gets a random UUID event id and the current instant as an
 * ISO-8601 string.
 */
package ai.prileno.keyboard.app

import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.UUID

internal data class AlipayClientResultDiagnostic(
    val eventId: String,
    val resultStatus: String,
    val memoCategory: String,
    val memoSha256: String?,
    val resultPresent: Boolean,
    val occurredAt: String,
) {
    companion object {
        /**
         * The trimmed status is kept only when it is exactly four digits, so " 9000 " becomes
         * "9000" while "900" or "ok" becomes an empty string.
         */
        private val STATUS = Regex("^[0-9]{4}$")
        private val WHITESPACE = Regex("\\s+")

        // The memo text itself is never kept; only its category and a hash of it.
        fun from(result: AlipayPaymentResult): AlipayClientResultDiagnostic {
            // Both the category and the hash use this normalized form, so "a  b\n" and "a b" hash
            // the same. A blank memo normalizes to empty, giving "absent" and a null hash.
            val normalizedMemo = result.memo.trim().replace(WHITESPACE, " ")
            val memoCategory = classifyMemo(normalizedMemo)
            return AlipayClientResultDiagnostic(
                eventId = UUID.randomUUID().toString(),
                resultStatus = STATUS.takeIf { it.matches(result.resultStatus.trim()) }
                    ?.let { result.resultStatus.trim() }
                    ?: "",
                memoCategory = memoCategory,
                memoSha256 = normalizedMemo.takeIf(String::isNotEmpty)?.let(::sha256),
                resultPresent = result.result.isNotBlank(),
                occurredAt = Instant.now().toString(),
            )
        }

        /**
         * The first match wins, so a memo containing both "login" and "account" is login_required.
         * Lowercasing with Locale.ROOT makes the English keywords case-insensitive.
         */
        private fun classifyMemo(normalizedMemo: String): String = when {
            normalizedMemo.isEmpty() -> "absent"
            normalizedMemo.lowercase(Locale.ROOT).containsAny("登录", "login", "sign in") -> "login_required"
            normalizedMemo.lowercase(Locale.ROOT).containsAny("实名", "认证", "verify", "identity") -> "identity_verification"
            normalizedMemo.lowercase(Locale.ROOT).containsAny("风险", "受限", "限制", "冻结", "封禁", "risk", "restrict", "frozen", "blocked") -> "security_restriction"
            normalizedMemo.lowercase(Locale.ROOT).containsAny("账户", "账号", "account") -> "account_related"
            else -> "generic_message"
        }

        private fun String.containsAny(vararg needles: String): Boolean = needles.any { contains(it) }

        private fun sha256(value: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            // Encodes each of the 32 digest bytes as two lowercase hex characters, giving 64
            // characters.
            return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
        }
    }
}
