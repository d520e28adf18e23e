/*
 * Two native session failure kinds: the native layer or the session is unavailable.
 */
package ai.prileno.keyboard.rime

enum class RimeNativeSessionFailure {
    NativeUnavailable,
    SessionUnavailable,
}
