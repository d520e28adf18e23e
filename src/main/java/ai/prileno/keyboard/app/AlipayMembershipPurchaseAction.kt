/*
 * Runs one membership purchase attempt and then hands its outcome to the UI thread through
 * runOnUiThread. The first phase resolves the authority for the displayed snapshot's scope,
 * refreshes membership data and matches the displayed product against the refreshed list. It then
 * checks the activity's generation and authority once more, records analytics and performs the
 * payment. Every stale, changed or failing case becomes one MembershipPurchaseAttempt variant, and
 * any Throwable becomes Failed. The second phase is dropped if membershipPurchaseGeneration has
 * moved on; otherwise it maps the variant to the activity's membership UI state, notices and
 * follow-up refreshes.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.ProductAnalyticsOccurrence

internal class AlipayMembershipPurchaseAction(
    private val displayedSnapshot: AndroidMembershipSnapshot,
    private val activity: MainActivity,
    private val attemptGeneration: Long,
    private val displayedProduct: AndroidMembershipProduct,
    private val purchaseSource: AndroidPaywallSource,
    private val purchaseGeneration: Long,
    private val purchaseRenderSurface: MembershipRenderSurface,
) : () -> Unit {
    override fun invoke() {
        val scope = displayedSnapshot.authorityScope
        val attempt = try {
            val context = activity.resolveMembershipAuthorityForApi(scope.backendEnvironment)
            // A null context or one for a different scope means sign-in or environment changed
            // since the screen was drawn, so nothing is refreshed.
            if (context == null || context.scope != scope) {
                MainActivity.MembershipPurchaseAttempt.AuthorityChanged
            } else {
                when (val refresh = activity.membershipRepository(attemptGeneration)
                    .refresh(context.scopedSession, scope.backendEnvironment)) {
                    is AndroidMembershipRefreshResult.Ready -> {
                        val snapshot = refresh.snapshot
                        // The displayed product must still match exactly one refreshed product.
                        val current = snapshot.products.singleOrNull {
                            it.code == displayedProduct.code &&
                                it.planId == displayedProduct.planId &&
                                it.skuCode == displayedProduct.skuCode
                        }
                        // The scope check comes before the product checks, so a scope change
                        // reports AuthorityChanged even if the product also differs.
                        if (snapshot.authorityScope != scope) {
                            MainActivity.MembershipPurchaseAttempt.AuthorityChanged
                        } else if (current == null || !current.hasSameCommerceFingerprint(displayedProduct)) {
                            MainActivity.MembershipPurchaseAttempt.Reconfirm(snapshot)
                        } else if (!current.isPurchasable) {
                            MainActivity.MembershipPurchaseAttempt.Unavailable(snapshot)
                        } else {
                            // The optional hook runs right before the final re-check, so any state
                            // it changes is seen by that check.
                            activity.membershipBeforeCoordinatorForTest?.invoke()
                            // Refresh generation, live authority and commerce authority are all
                            // checked again after the network refresh, because any of them may
                            // have changed while it ran.
                            if (
                                attemptGeneration != activity.membershipRefreshGeneration ||
                                activity.membershipAuthorityResolver().current()
                                    ?.takeIf { it.scope == scope } == null ||
                                !activity.membershipCommerceAuthorityIsCurrent(snapshot)
                            ) {
                                MainActivity.MembershipPurchaseAttempt.AuthorityChanged
                            } else {
                                // An analytics failure is swallowed; with a null occurrence no
                                // purchase-started event is recorded, but the payment still goes
                                // ahead.
                                val occurrence = runCatching {
                                    activity.createProductAnalyticsOccurrence()
                                }.getOrNull()
                                // Because of the && short-circuit, the lifetime acknowledgement is
                                // consumed only when the plan id is "lifetime".
                                val acknowledge = current.planId == "lifetime" &&
                                    activity.consumeMembershipLifetimeAcknowledgement(scope)
                                occurrence?.let {
                                    activity.recordPurchaseStarted(
                                        context.scopedSession.session,
                                        snapshot.authorityScope,
                                        it,
                                        current.skuCode,
                                        purchaseSource,
                                    )
                                }
                                MainActivity.MembershipPurchaseAttempt.Completed(
                                    snapshot,
                                    activity.performAlipayMembershipPurchase(
                                        context.scopedSession.session,
                                        snapshot,
                                        current,
                                        acknowledge,
                                    ),
                                )
                            }
                        }
                    }
                    AndroidMembershipRefreshResult.InvalidCommerce -> {
                        MainActivity.MembershipPurchaseAttempt.ReconfirmInvalid
                    }
                    AndroidMembershipRefreshResult.Unavailable -> {
                        MainActivity.MembershipPurchaseAttempt.Failed
                    }
                    AndroidMembershipRefreshResult.SignedOut,
                    AndroidMembershipRefreshResult.AuthorityChanged,
                    -> MainActivity.MembershipPurchaseAttempt.AuthorityChanged
                    // A superseded refresh is handled the same as a changed authority, so the user
                    // is asked to start the purchase again.
                    AndroidMembershipRefreshResult.Superseded -> MainActivity.MembershipPurchaseAttempt.AuthorityChanged
                }
            }
        } catch (e: Throwable) {
            MainActivity.MembershipPurchaseAttempt.Failed
        }

        activity.runOnUiThread {
            // A newer purchase owns the UI and the in-flight flag, so a stale result leaves both
            // untouched.
            if (purchaseGeneration != activity.membershipPurchaseGeneration) return@runOnUiThread
            activity.membershipPaymentInFlight = false
            // If a refresh started while this attempt ran, its result is discarded and a fresh
            // refresh for the same scope is requested instead.
            if (attemptGeneration != activity.membershipRefreshGeneration) {
                activity.requestMembershipRefreshAfterPayment(
                    false,
                    scope,
                    purchaseRenderSurface,
                )
                return@runOnUiThread
            }
            when (val purchaseAttempt = attempt) {
                is MainActivity.MembershipPurchaseAttempt.Reconfirm -> {
                    activity.membershipUiState =
                        MainActivity.MembershipUiState.Ready(purchaseAttempt.snapshot)
                    activity.renderMembershipUiIfVisible(purchaseRenderSurface)
                    activity.showNotice(
                        "会员价格已更新，请确认后重试。",
                        MainAppNoticeKind.Error,
                        PendingNoticeOwner.MembershipPayment,
                    )
                }
                // No refreshed snapshot exists here, so the current UI state is kept and only the
                // notice is shown.
                MainActivity.MembershipPurchaseAttempt.ReconfirmInvalid -> {
                    activity.showNotice(
                        "会员价格已更新，请确认后重试。",
                        MainAppNoticeKind.Error,
                        PendingNoticeOwner.MembershipPayment,
                    )
                }
                is MainActivity.MembershipPurchaseAttempt.Unavailable -> {
                    activity.membershipUiState =
                        MainActivity.MembershipUiState.Ready(purchaseAttempt.snapshot)
                    activity.renderMembershipUiIfVisible(purchaseRenderSurface)
                    activity.showNotice(
                        "该会员方案暂不可购买，请刷新后重试。",
                        MainAppNoticeKind.Error,
                        PendingNoticeOwner.MembershipPayment,
                    )
                }
                is MainActivity.MembershipPurchaseAttempt.Completed -> {
                    // The state is set before handing the payment outcome on, so its handling sees
                    // the refreshed snapshot.
                    activity.membershipUiState =
                        MainActivity.MembershipUiState.Ready(purchaseAttempt.snapshot)
                    activity.handleMembershipPaymentReturn(
                        purchaseAttempt.outcome,
                        purchaseAttempt.snapshot.authorityScope,
                        purchaseRenderSurface,
                    )
                }
                MainActivity.MembershipPurchaseAttempt.Failed -> {
                    activity.showNotice(
                        "购买暂时无法完成，请稍后重试。",
                        MainAppNoticeKind.Error,
                        PendingNoticeOwner.MembershipPayment,
                    )
                    // On failure the membership is refreshed again, because the payment may or may
                    // not have gone through.
                    activity.requestMembershipRefreshAfterPayment(
                        false,
                        scope,
                        purchaseRenderSurface,
                    )
                }
                MainActivity.MembershipPurchaseAttempt.AuthorityChanged -> {
                    // A null-carrying Failed state clears the stale snapshot, so the user must
                    // start a new purchase from freshly loaded data.
                    activity.membershipUiState = MainActivity.MembershipUiState.Failed(null)
                    activity.renderMembershipUiIfVisible(purchaseRenderSurface)
                    activity.showNotice(
                        "会员状态已更新，请重新发起购买。",
                        MainAppNoticeKind.Error,
                        PendingNoticeOwner.MembershipPayment,
                    )
                }
            }
        }
    }
}
