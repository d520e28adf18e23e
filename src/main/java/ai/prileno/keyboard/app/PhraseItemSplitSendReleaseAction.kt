package ai.prileno.keyboard.app

/**
 * What releasing a phrase item's press does, as PhraseItemSplitSendGesturePlan.releaseAction
 * decides it.
 */
enum class PhraseItemSplitSendReleaseAction {
    CancelPreview,
    KeepPreview,
    InsertItem,
    None,
}
