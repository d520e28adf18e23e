/*
 * Performs one membership refresh on the calling thread, then posts the outcome to the UI thread.
 * Without a reconciliation scope it refreshes the whole snapshot directly. With a scope, it
 * consumes the reserved ticket through the payment reconciler, and any run that does not refresh
 * counts as superseded. On the UI thread it updates reconciliation presence and drops results
 * whose generation or scope may no longer render. It then either shows the ready snapshot,
 * possibly opening the payment sheet, or stores the failure state and aborts any requested
 * paywall.
 */
package ai.prileno.keyboard.app

@Suppress("UNUSED_PARAMETER")
internal class MainActivityMembershipRefreshTask(
    private val reconciliationTicket: AndroidMembershipPaymentReconciliationTicket?,
    private val reconciliationScope: AndroidMembershipAuthorityScope?,
    private val activity: MainActivity,
    private val expectedScope: AndroidMembershipAuthorityScope,
    private val generation: Long,
    private val shouldShowPaywallWhenReady: Boolean,
    private val requestedPaywallOwnerGeneration: Long,
    private val requestedRenderSurface: MembershipRenderSurface,
    private val successMessage: String?,
    private val requestedPaywallSource: AndroidPaywallSource,
    private val refreshFailureState: MainActivity.MembershipUiState,
    private val preserveVisibleMembershipState: Boolean,
    private val refreshNoticeOwner: PendingNoticeOwner?,
) : () -> Unit {
    override fun invoke() {
        // compareAndSet clears the queued ticket only while it is still this task's ticket, so a
        // newer ticket queued meanwhile survives.
        reconciliationTicket?.let {
            activity.queuedMembershipPaymentReconciliationTicket.compareAndSet(it, null)
        }
        // runCatching turns any exception from either refresh path into Unavailable with the
        // marker not cleared, so the UI step below always runs.
        val taskResult = runCatching {
            val scope = reconciliationScope
            // A plain refresh never reports a reconciliation marker as cleared.
            if (scope == null) {
                MembershipRefreshTaskResult(
                    refreshResult = activity.refreshMembershipWholeSnapshot(expectedScope, generation),
                    reconciliationMarkerCleared = false,
                )
            } else {
                // If a scope arrives without a ticket, requireNotNull throws and the result
                // becomes Unavailable. Only a Refreshed run carries a real result. In-flight,
                // already-attempted, cooling-down and no-run cases all map to Superseded, which
                // restores the failure state without a notice.
                when (
                    val run = activity.membershipPaymentReconciler().consumeReserved(
                        requireNotNull(reconciliationTicket),
                        MainActivityMembershipReconciliationRefresh(activity, generation),
                    )
                ) {
                    is AndroidMembershipPaymentReconciliationRun.Refreshed ->
                        MembershipRefreshTaskResult(
                            refreshResult = run.result,
                            reconciliationMarkerCleared = run.markerCleared,
                        )
                    is AndroidMembershipPaymentReconciliationRun.PaymentInFlight,
                    is AndroidMembershipPaymentReconciliationRun.AlreadyAttempted,
                    is AndroidMembershipPaymentReconciliationRun.CoolingDown,
                    AndroidMembershipPaymentReconciliationRun.None ->
                        MembershipRefreshTaskResult(
                            refreshResult = AndroidMembershipRefreshResult.Superseded,
                            reconciliationMarkerCleared = false,
                        )
                }
            }
        }.getOrElse {
            MembershipRefreshTaskResult(
                refreshResult = AndroidMembershipRefreshResult.Unavailable,
                reconciliationMarkerCleared = false,
            )
        }

        // All reads and writes of activity UI state below happen on the UI thread.
        activity.runOnUiThread {
            // Presence changes only for reconciliation runs. If the marker was cleared, presence
            // is recomputed for the current authority; otherwise it stays Present.
            reconciliationScope?.let { scope ->
                activity.updateMembershipReconciliationPresence(
                    presence = if (taskResult.reconciliationMarkerCleared) {
                        activity.membershipPaymentReconciler().presenceForCurrentAuthority()
                    } else {
                        AndroidMembershipPaymentReconciliationPresence.Present
                    },
                    notify = false,
                )
            }
            // A stale result changes no UI state. The only effect is aborting this request's
            // paywall, if one was requested.
            if (!activity.membershipRefreshMayRender(generation, expectedScope)) {
                if (shouldShowPaywallWhenReady) {
                    activity.abortPaywallRefreshIfCurrent(
                        requestedPaywallOwnerGeneration,
                        generation,
                    )
                }
                return@runOnUiThread
            }
            when (val refreshResult = taskResult.refreshResult) {
                is AndroidMembershipRefreshResult.Ready -> {
                    // A ready snapshot for a different authority scope than expected is discarded
                    // in the same way as a stale one.
                    if (refreshResult.snapshot.authorityScope != expectedScope) {
                        if (shouldShowPaywallWhenReady) {
                            activity.abortPaywallRefreshIfCurrent(
                                requestedPaywallOwnerGeneration,
                                generation,
                            )
                        }
                        return@runOnUiThread
                    }
                    activity.membershipUiState =
                        MainActivity.MembershipUiState.Ready(refreshResult.snapshot)
                    // If no product in the snapshot has the selected plan id, the selection resets
                    // to "lifetime".
                    if (refreshResult.snapshot.products.none { it.planId == activity.membershipSelectedPlanId }) {
                        activity.membershipSelectedPlanId = "lifetime"
                    }
                    activity.renderMembershipUiIfVisible(requestedRenderSurface)
                    // The success message appears only while the developer surface is visible.
                    successMessage
                        ?.takeIf { activity.developerSurfaceIsVisible() }
                        ?.let {
                            activity.showNotice(
                                it,
                                MainAppNoticeKind.Success,
                                owner = refreshNoticeOwner,
                            )
                        }
                    // The payment sheet opens only if a paywall was requested, this request still
                    // owns the active paywall generation, and the surface for its source is
                    // visible. A requested paywall that fails either of the last two checks is
                    // aborted instead.
                    if (shouldShowPaywallWhenReady &&
                        activity.activePaywallOwnerGeneration == requestedPaywallOwnerGeneration &&
                            activity.membershipPresentationSurfaceIsVisible(
                                requestedPaywallSource,
                            )
                    ) {
                        activity.presentMembershipPaymentSheet(refreshResult.snapshot)
                    } else if (shouldShowPaywallWhenReady) {
                        activity.abortPaywallRefreshIfCurrent(
                            requestedPaywallOwnerGeneration,
                            generation,
                        )
                    }
                }
                // For failures, a requested paywall is aborted; otherwise only the pending-refresh
                // flag is cleared. The failure state is then stored and, unless visible state is
                // preserved, rendered.
                AndroidMembershipRefreshResult.InvalidCommerce,
                AndroidMembershipRefreshResult.Unavailable -> {
                    if (shouldShowPaywallWhenReady) {
                        activity.abortPaywallRefreshIfCurrent(
                            requestedPaywallOwnerGeneration,
                            generation,
                        )
                    } else {
                        activity.membershipPaywallRefreshPending = false
                    }
                    activity.membershipUiState = refreshFailureState
                    if (!preserveVisibleMembershipState) {
                        activity.renderMembershipUiIfVisible(requestedRenderSurface)
                    }
                    // Parsed as paywall-requested OR (success message present AND developer
                    // surface visible). Either case shows a fixed error notice.
                    if (shouldShowPaywallWhenReady ||
                        successMessage != null && activity.developerSurfaceIsVisible()
                    ) {
                        activity.showNotice(
                            "购买暂时无法完成，请稍后重试。",
                            MainAppNoticeKind.Error,
                            owner = refreshNoticeOwner,
                        )
                    }
                }
                // These results clean up the same way as failures but show no notice.
                AndroidMembershipRefreshResult.SignedOut,
                AndroidMembershipRefreshResult.AuthorityChanged,
                AndroidMembershipRefreshResult.Superseded -> {
                    if (shouldShowPaywallWhenReady) {
                        activity.abortPaywallRefreshIfCurrent(
                            requestedPaywallOwnerGeneration,
                            generation,
                        )
                    } else {
                        activity.membershipPaywallRefreshPending = false
                    }
                    activity.membershipUiState = refreshFailureState
                    if (!preserveVisibleMembershipState) {
                        activity.renderMembershipUiIfVisible(requestedRenderSurface)
                    }
                }
            }
        }
    }
}
