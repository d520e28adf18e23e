/*
 * Maps the reason a help-reply template list is empty to the user-facing texts for that state,
 * building a fresh presentation in each branch.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.HelpReplyTemplateEmptyReason

internal object HelpReplyTemplateEmptyStatePlan {
    /**
     * The when has no else branch, so a new reason case will not compile until it gets its own
     * branch here.
     */
    fun presentation(reason: HelpReplyTemplateEmptyReason?): HelpReplyTemplateEmptyPresentation =
        when (reason) {
            // A null reason means templates have not synced yet, so the user is asked to try again
            // later.
            null -> HelpReplyTemplateEmptyPresentation(
                title = "模板还未同步",
                detail = "请稍后再试",
                actionLabel = null,
                generationMessage = "模板还未同步，请稍后再试。",
            )
            HelpReplyTemplateEmptyReason.NoPublished -> HelpReplyTemplateEmptyPresentation(
                title = "平台暂无模板",
                detail = "发布后会自动出现在这里",
                actionLabel = null,
                generationMessage = "平台暂时还没有可用模板。",
            )
            // Only this case has an action label, which points the user to the app to show hidden
            // templates again.
            HelpReplyTemplateEmptyReason.UserHidden -> HelpReplyTemplateEmptyPresentation(
                title = "已隐藏全部模板",
                detail = "到 App 的回复模板设置里重新显示即可",
                actionLabel = "去 App 全部显示",
                generationMessage = "已隐藏全部模板，请到 App 中重新显示。",
            )
            // The detail tells the user that their order and hidden settings are kept.
            HelpReplyTemplateEmptyReason.TemporarilyUnavailable -> HelpReplyTemplateEmptyPresentation(
                title = "模板暂时不可用",
                detail = "你的顺序和隐藏设置都已保留",
                actionLabel = null,
                generationMessage = "模板暂时不可用，请稍后再试。",
            )
        }
}
