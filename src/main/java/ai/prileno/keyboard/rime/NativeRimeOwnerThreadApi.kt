/*
 * Two native calls, to bind and to release an owner thread, each reporting success as a Boolean.
 */
package ai.prileno.keyboard.rime

internal interface NativeRimeOwnerThreadApi {
    fun bindOwnerThread(): Boolean

    fun releaseOwnerThread(): Boolean
}
