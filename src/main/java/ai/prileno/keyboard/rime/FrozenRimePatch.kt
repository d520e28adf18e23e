package ai.prileno.keyboard.rime

/**
 * Value-like, opaque owner transfer. It has no identity, credential, receipt, file, or service
 * fields. The copied bytes are private and are exposed only as copies within the module.
 */
internal class FrozenRimePatch(content: ByteArray) {
    /**
     * Copied on entry and on every read, so no caller can change the stored bytes.
     */
    private val immutableContent: ByteArray = content.copyOf()

    internal fun contentCopy(): ByteArray = immutableContent.copyOf()

    internal fun contentEquals(other: ByteArray): Boolean = immutableContent.contentEquals(other)
}
