/*
 * Long sequence number for coordinator ingress; construction rejects negative values.
 */
package ai.prileno.keyboard.rime.ime

import kotlin.jvm.JvmInline

@JvmInline
value class CoordinatorIngressSeq(
    val value: Long,
) {
    init {
        require(value >= 0) { "CoordinatorIngressSeq must be non-negative." }
    }
}
