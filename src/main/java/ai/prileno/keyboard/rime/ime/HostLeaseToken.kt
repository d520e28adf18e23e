/*
 * Wraps a lease token string; construction throws IllegalArgumentException for blank text.
 */
package ai.prileno.keyboard.rime.ime

/** Opaque host lease token. */
@JvmInline
value class HostLeaseToken(val value: String) {
    init {
        require(value.isNotBlank()) { "HostLeaseToken must not be blank." }
    }
}
