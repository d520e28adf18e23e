/*
 * Builds, for any emoji id, an EXACT-tier match tagged with the configured field and this
 * trigger's id; the tier never depends on the id.
 */
package ai.prileno.keyboard.core.emoji

internal class InlineTriggerMatcher(
    private val field: EmojiSearchMatchFieldV2,
    private val trigger: EmojiSearchIndexV2.InlineTrigger,
) : (String) -> EmojiSearchIndexMatchV2 {
    override fun invoke(emojiId: String): EmojiSearchIndexMatchV2 =
        EmojiSearchIndexMatchV2(
            emojiId = emojiId,
            tier = EmojiSearchMatchTierV2.EXACT,
            field = field,
            triggerId = trigger.triggerId,
        )
}
