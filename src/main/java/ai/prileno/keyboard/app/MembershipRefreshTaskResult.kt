package ai.prileno.keyboard.app

/**
 * Pairs the refresh result with whether the reconciliation marker was cleared.
 */
private data class MembershipRefreshTaskResult(
    val refreshResult: AndroidMembershipRefreshResult,
    val reconciliationMarkerCleared: Boolean,
)
