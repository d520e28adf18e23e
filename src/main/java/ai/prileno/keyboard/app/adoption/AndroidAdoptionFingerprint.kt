/*
 * Turns a scope and a piece of text into a stable opaque token, so the same normalized text in the
 * same scope always gives the same fingerprint while the text itself is not kept. The key is
 * created on first use and then reused by every instance that shares these preferences.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.AdoptionV2TextNormalization
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Local HMAC-SHA256 fingerprint of scope and normalized text, keyed by a random
 * secret kept in the given preferences.
 */
class AndroidAdoptionFingerprint(
    private val preferences: SharedPreferences,
) {
    fun of(scope: String, text: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret(), "HmacSHA256"))
        val canonical = AdoptionV2TextNormalization.normalize(text)
        // The NUL separator keeps the scope and text boundary apart, as long as the scope holds no
        // NUL character.
        val digest = mac.doFinal("$scope\u0000$canonical".toByteArray(Charsets.UTF_8))
        // A 32-byte digest in unpadded Base64 is 43 characters, so the result has a fixed length
        // after the prefix.
        return "hmac:v1:" + Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * Synchronized so that two first calls on one instance cannot each create and store a
     * different secret.
     */
    @Synchronized
    private fun secret(): ByteArray {
        preferences.getString(SECRET_KEY, null)?.let { encoded ->
            runCatching { Base64.decode(encoded, Base64.NO_WRAP) }.getOrNull()?.let { return it }
        }
        val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
        preferences.edit()
            .putString(SECRET_KEY, Base64.encodeToString(secret, Base64.NO_WRAP))
            .commit()
        return secret
    }

    private companion object {
        const val SECRET_KEY = "adoption_v2.fingerprint_secret"
    }
}
