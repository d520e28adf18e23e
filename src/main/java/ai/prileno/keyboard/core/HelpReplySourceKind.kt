package ai.prileno.keyboard.core

/** Source of one Help Reply, either typed text or images. */
enum class HelpReplySourceKind(val wireValue: String) {
    /**
     * wireValue is sent as sourceKind; Text is the default and is never written to the wire.
     */
    Text("text"),
    Images("images"),
}
