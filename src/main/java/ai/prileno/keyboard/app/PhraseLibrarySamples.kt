/*
 * Builds a fixed sample library in which the items point to tags by id and the tags point to
 * groups by id.
 */
package ai.prileno.keyboard.app

// Built-in demo phrases, tags and tag groups.
internal object PhraseLibrarySamples {
    /**
     * Returns a new PhraseLibraryViewData on each call. Every tag id on an item appears in tags,
     * and every group id on a tag appears in tagGroups. For example, demo-3 carries stage-follow,
     * which belongs to the scene group, and tone-light, which belongs to the tone group.
     */
    fun defaultData(): PhraseLibraryViewData {
        return PhraseLibraryViewData(
            items = listOf(
                PhraseLibraryItem("demo-1", "收到，我马上看。", listOf("scene-common", "tone-polite")),
                PhraseLibraryItem("demo-2", "可以，我整理好发你。", listOf("scene-common", "stage-follow")),
                PhraseLibraryItem("demo-3", "这个方向我赞成。", listOf("stage-follow", "tone-light")),
                PhraseLibraryItem("demo-4", "我先确认下细节，晚点给你准信。", listOf("tone-polite"))
            ),
            tags = listOf(
                PhraseLibraryTag("scene-common", "常用", "scene"),
                PhraseLibraryTag("stage-follow", "推进", "scene"),
                PhraseLibraryTag("tone-polite", "礼貌", "tone"),
                PhraseLibraryTag("tone-light", "轻松", "tone")
            ),
            tagGroups = listOf(
                PhraseLibraryTagGroup("scene", "场景"),
                PhraseLibraryTagGroup("tone", "语气")
            )
        )
    }
}
