/*
 * Reasons an override document is rejected, carried by the Invalid case of the claim result.
 */
package ai.prileno.keyboard.app

enum class InternalHelpReplyOverrideInvalidReason {
    MissingDocument,
    MalformedDocument,
    UnsupportedSchemaVersion,
    InvalidRevisionID,
    InvalidCursor,
    InvalidUpdatedAt,
    EmptyReplies,
    TooManyReplies,
    EmptyReply,
    ReplyTooLong,
    DocumentTooLarge
}
