/*
 * Draft reply whose id comes from one counter shared by the process, so successive create calls
 * get ids 1, 2, 3 in call order.
 */
package ai.prileno.keyboard.app

import java.util.concurrent.atomic.AtomicLong

data class InternalHelpReplyDraftReply(val id: Long, var text: String) {
    companion object {
        private val nextID = AtomicLong()

        fun create(text: String): InternalHelpReplyDraftReply =
            InternalHelpReplyDraftReply(id = nextID.incrementAndGet(), text = text)
    }
}
