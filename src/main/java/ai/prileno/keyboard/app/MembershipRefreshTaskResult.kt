package ai.prileno.keyboard.app

/**
 * Pairs the refresh result with whether the reconciliation marker was cleared.
 */
internal data class MembershipRefreshTaskResult(
    val refreshResult: AndroidMembershipRefreshResult,
    val reconciliationMarkerCleared: Boolean,
)
