/*
 * Pure selection logic for the onboarding template picker: preselect seeds an ordered selection,
 * toggle edits it, badgeNumber and statusMessage render it, and confirmedVisibleOrder turns it
 * into the final placement order. buildingRemainingMs separately holds the building screen until
 * its minimum time has passed.
 */
package ai.prileno.keyboard.app

/**
 * 首次引导「选模板」步骤纯逻辑：预选三个、点选顺序即角标、两态文案、到点才放行的门闩。
 */
object AndroidOnboardingTemplatePickerPlan {
  // 角标按点选顺序自动编号。
  // 预选逻辑：上次已存选择（仍可见的部分）优先，无则取目录前 PRESELECT_COUNT 个。
  const val PRESELECT_COUNT = 3
  // 推荐启用选择页的最少可见模板数。
  const val MIN_RECOMMENDED_TEMPLATE_COUNT = 9
  // 选择页标题与副标题。
  const val HEADLINE = "你想让嘴替帮你回哪几种？"
  const val SUBTITLE = "选中的会排在键盘最前面，之后随时可改"

  // 「组建中」过渡页文案与最短停留时长：计时器只管「到点才放行」。
  const val BUILDING_TITLE = "正在为你组建键盘…"
  const val BUILDING_SUBTITLE = "按你的选择排好了顺序"
  const val BUILDING_MIN_DURATION_MS = 1500L

  // 目录拉取的截止时长。
  const val CATALOG_TIMEOUT_MS = 2000L

  fun preselect(visibleTemplateIds: List<String>, previousSelection: List<String> = emptyList()): List<String> {
    // Earlier picks that are no longer visible are dropped, so previous [b, z] with visible [a, b,
    // c] keeps [b]; the first three visible ids are used only when nothing survives.
    val kept = previousSelection.filter(visibleTemplateIds::contains)
    if (kept.isNotEmpty()) return kept
    return visibleTemplateIds.take(PRESELECT_COUNT)
  }

  // 已选则取消，未选则追加到点选队列末尾。
  fun toggle(orderedSelectedIds: List<String>, templateId: String): List<String> =
    if (templateId in orderedSelectedIds) {
      // Removing an id moves every later id up one place, so their badges drop by one.
      orderedSelectedIds.filter { it != templateId }
    } else {
      orderedSelectedIds + templateId
    }

  // 角标数字 = 该 id 在点选队列里的下标 + 1；未选中时无角标。
  fun badgeNumber(orderedSelectedIds: List<String>, templateId: String): Int? =
    orderedSelectedIds.indexOf(templateId).takeIf { it >= 0 }?.plus(1)

  fun canConfirm(orderedSelectedIds: List<String>): Boolean = orderedSelectedIds.isNotEmpty()

  // 按点选顺序排出摆放队列：已选保持点选先后、未选垫底保持目录展示顺序。
  fun confirmedVisibleOrder(visibleTemplateIds: List<String>, orderedSelectedIds: List<String>): List<String> {
    // distinct stops a repeated id from being placed twice; selected [c, a] with visible [a, b, c,
    // d] gives [c, a, b, d].
    val head = orderedSelectedIds.distinct().filter(visibleTemplateIds::contains)
    val headSet = head.toSet()
    return head + visibleTemplateIds.filter { it !in headSet }
  }

  fun statusMessage(selectedCount: Int): String =
    if (selectedCount == 0) {
      "至少选 1 个，或右上角跳过"
    } else {
      "已选 $selectedCount 个，按点选顺序排到最前"
    }

  // 过渡页还需停留的时长；时钟回拨时按已过 0ms 计。
  fun buildingRemainingMs(startedAtEpochMs: Long, nowEpochMs: Long): Long =
    (BUILDING_MIN_DURATION_MS - (nowEpochMs - startedAtEpochMs).coerceAtLeast(0L)).coerceAtLeast(0L)
}
