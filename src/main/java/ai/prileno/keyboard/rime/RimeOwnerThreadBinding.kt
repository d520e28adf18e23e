/*
 * Binds or releases the calling thread as owner; each call reports a Boolean outcome.
 */
package ai.prileno.keyboard.rime

interface RimeOwnerThreadBinding {
    fun bindCurrentThread(): Boolean
    fun releaseCurrentThread(): Boolean
}
