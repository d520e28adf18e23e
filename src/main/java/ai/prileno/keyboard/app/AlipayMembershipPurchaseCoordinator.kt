/*
 * Runs an in-app membership purchase through Alipay, from pre-flight checks to confirmed backend
 * credit. `purchase` first validates the product against a fixed identity table. It then refreshes
 * the session, reads a baseline credit summary and creates a billing order followed by an app
 * payment, checking each server reply field by field before handing the payload to the payment
 * runner. A commercial-authority fence is re-checked before every step that could commit money.
 * After the runner reports a submitted result, `pollForTarget` re-reads credits on a delay
 * schedule until the purchased entitlement shows up or the schedule runs out.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.BillingOrder
import ai.prileno.keyboard.core.CreateAlipayAppPaymentRequest
import ai.prileno.keyboard.core.CreateAlipayAppPaymentResponse
import ai.prileno.keyboard.core.CreateBillingOrderRequest
import ai.prileno.keyboard.core.CreditSummary
import java.util.UUID

/**
 * Collaborators are injected as functions so that the idempotency seed, the retry delays and
 * sleeping can be replaced in tests; the default sleeper skips `Thread.sleep` for zero delays.
 */
internal class AlipayMembershipPurchaseCoordinator(
    private val billingClient: MembershipBillingClient,
    private val paymentRunner: MembershipAlipayPaymentRunner,
    private val sessionRefresher: () -> AuthSession?,
    private val commercialAuthorityFence: () -> Boolean,
    private val clientResultRecorder: AlipayClientResultRecorder = AlipayClientResultRecorder { _, _, _ -> },
    private val idempotencySeedFactory: () -> String = { UUID.randomUUID().toString() },
    private val creditRefreshDelaysMs: List<Long> = listOf(0, 1_500, 3_000, 5_000),
    private val sleeper: (Long) -> Unit = { delayMs -> if (delayMs > 0) Thread.sleep(delayMs) },
) {
    // Blocking call that either returns an outcome category or throws
    // `AlipayMembershipPurchaseException`. Setup failures throw, while authority changes and
    // user-facing stops return a `PaymentNotSubmitted` or acknowledgement outcome instead.
    fun purchase(
        session: AuthSession,
        product: AndroidMembershipProduct,
        lifetimeRenewalAcknowledged: Boolean = false,
        paymentEnvironment: String = "production",
    ): AlipayMembershipPurchaseOutcome {
        // Product validation comes before any network call or fence check, so a malformed catalog
        // entry always surfaces as `InvalidProduct`.
        val identity = resolvedIdentity(product) ?: throw failure(AlipayMembershipPurchaseFailureReason.InvalidProduct)
        if (!commercialAuthorityIsCurrentBeforeArm()) return authorityChangedBeforeSubmission()

        val expectedUserID = session.user.id
        // A refresher that throws maps to `BaselineMembership`, while one that returns null maps
        // to `AccountChanged`. A refreshed session for a different user also counts as
        // `AccountChanged`.
        val refreshedSession = try {
            sessionRefresher()
        } catch (_: Throwable) {
            throw failure(AlipayMembershipPurchaseFailureReason.BaselineMembership)
        } ?: throw failure(AlipayMembershipPurchaseFailureReason.AccountChanged)
        if (refreshedSession.user.id != expectedUserID) {
            throw failure(AlipayMembershipPurchaseFailureReason.AccountChanged)
        }
        if (!commercialAuthorityIsCurrentBeforeArm()) return authorityChangedBeforeSubmission()

        // The baseline is read with the refreshed session and is later compared against polled
        // credits, so it must be taken before any order exists.
        val baseline = try {
            billingClient.credits(refreshedSession)
        } catch (_: Throwable) {
            throw failure(AlipayMembershipPurchaseFailureReason.BaselineMembership)
        }
        if (!commercialAuthorityIsCurrentBeforeArm()) return authorityChangedBeforeSubmission()
        val membership = baseline.membership
            ?: throw failure(AlipayMembershipPurchaseFailureReason.BaselineMembership)
        // For lifetime products, an `active` lifetime state short-circuits with the baseline
        // credits. `none` and `revoked` continue, and any other state is treated as an unreadable
        // baseline.
        if (identity.isLifetime) {
            when (membership.lifetimeState) {
                "active" -> return AlipayMembershipPurchaseOutcome(
                    category = AlipayMembershipPurchaseCategory.LifetimeAlreadyOwned,
                    message = "已拥有永久会员",
                    credits = baseline,
                )
                "none", "revoked" -> Unit
                else -> throw failure(AlipayMembershipPurchaseFailureReason.BaselineMembership)
            }
            if (!product.catalogPurchasable) {
                throw failure(AlipayMembershipPurchaseFailureReason.InvalidProduct)
            }
            // Returns before creating an order, so the caller can ask the user and call again with
            // `lifetimeRenewalAcknowledged` set to true.
            if (membership.hasAnyAutoRenewingSubscription && !lifetimeRenewalAcknowledged) {
                return AlipayMembershipPurchaseOutcome(
                    category = AlipayMembershipPurchaseCategory.LifetimeRenewalAcknowledgementRequired,
                    message = "购买永久会员不会自动取消已有订阅；原订阅仍会自动续费并继续扣费。",
                )
            }
        } else if (!product.catalogPurchasable) {
            throw failure(AlipayMembershipPurchaseFailureReason.InvalidProduct)
        }

        // A fresh seed per call keeps both keys unique across purchases. For example, plan
        // `monthly` with seed S gives `android-alipay-monthly-S-order` and
        // `android-alipay-monthly-S-payment`.
        val operationSeed = try {
            idempotencySeedFactory()
        } catch (_: Throwable) {
            throw failure(AlipayMembershipPurchaseFailureReason.Other)
        }
        val baseOperationKey = "android-alipay-${product.planId}-$operationSeed"

        if (!commercialAuthorityIsCurrentBeforeArm()) return authorityChangedBeforeSubmission()
        val order = try {
            billingClient.createBillingOrder(
                session = refreshedSession,
                request = CreateBillingOrderRequest(
                    skuCode = product.skuCode,
                    idempotencyKey = "$baseOperationKey-order",
                ),
            ).order
        } catch (_: Throwable) {
            throw failure(AlipayMembershipPurchaseFailureReason.Other)
        }
        // Rejects any order the server returns that does not exactly match the requested product,
        // before a payment is requested for it.
        if (!orderMatches(order, product)) {
            throw failure(AlipayMembershipPurchaseFailureReason.OrderMismatch)
        }

        if (!commercialAuthorityIsCurrentBeforeArm()) return authorityChangedBeforeSubmission()
        val payment = try {
            billingClient.createAlipayAppPayment(
                session = refreshedSession,
                orderId = order.id,
                request = CreateAlipayAppPaymentRequest(
                    environment = paymentEnvironment,
                    idempotencyKey = "$baseOperationKey-payment",
                ),
            )
        } catch (_: Throwable) {
            throw failure(AlipayMembershipPurchaseFailureReason.Other)
        }
        if (!paymentMatches(payment, order, product, paymentEnvironment)) {
            throw failure(AlipayMembershipPurchaseFailureReason.PaymentMismatch)
        }

        // This is the last point where a fence change can stop the flow without the payment sheet
        // having been shown.
        if (!commercialAuthorityIsCurrentBeforeArm()) return authorityChangedBeforeSubmission()
        val paymentAttempt = try {
            paymentRunner.startPayment(payment.clientAction.payload)
        } catch (_: Throwable) {
            throw failure(AlipayMembershipPurchaseFailureReason.Other)
        }
        // The `finally` block closes the attempt on every exit after `startPayment` succeeds,
        // including early returns and exceptions from polling.
        try {
            val result = paymentAttempt.result
            // Diagnostics must never decide commercial outcome or replace the backend-first reconciliation below.
            runCatching {
                clientResultRecorder.record(
                    session = refreshedSession,
                    paymentId = payment.payment.id,
                    diagnostic = AlipayClientResultDiagnostic.from(result),
                )
            }
            // The message is computed once and shared by the not-submitted, observed and pending
            // outcomes.
            val localMessage = localResultMessage(result.resultStatus)
            // Only statuses in `SUBMITTED_STATUSES` go on to polling. For example, `6001` returns
            // `PaymentNotSubmitted`, while `6002` is polled like `9000`.
            if (result.resultStatus !in SUBMITTED_STATUSES) {
                return AlipayMembershipPurchaseOutcome(
                    category = AlipayMembershipPurchaseCategory.PaymentNotSubmitted,
                    message = localMessage,
                )
            }

            val observed = pollForTarget(
                acceptedSession = refreshedSession,
                expectedUserID = expectedUserID,
                identity = identity,
                baseline = baseline,
                paymentAttempt = paymentAttempt,
            )
            // A null result means the schedule ran out, the authority fence changed, or the user
            // changed. All of these are reported as pending rather than failed, because the
            // payment may still settle on the backend.
            return if (observed != null) {
                AlipayMembershipPurchaseOutcome(
                    category = AlipayMembershipPurchaseCategory.TargetObserved,
                    message = localMessage,
                    credits = observed,
                )
            } else {
                AlipayMembershipPurchaseOutcome(
                    category = AlipayMembershipPurchaseCategory.SubmittedPendingBackend,
                    message = localMessage,
                )
            }
        } finally {
            paymentAttempt.close()
        }
    }

    // Returns the first credit summary that shows the target entitlement, or null. It never throws
    // for sleep, refresh or credit-read failures; those skip to the next delay or fall back to the
    // accepted session.
    private fun pollForTarget(
        acceptedSession: AuthSession,
        expectedUserID: String,
        identity: ResolvedIdentity,
        baseline: CreditSummary,
        paymentAttempt: MembershipAlipayPaymentAttempt,
    ): CreditSummary? {
        // Whether the baseline already had paid access decides the success test for non-lifetime
        // plans further down.
        val baselinePaid = baseline.membership?.accessState == "plus"
        // With the default delays the loop makes at most four reads, over about 9.5 seconds of
        // total sleep.
        for (delayMs in creditRefreshDelaysMs) {
            try {
                sleeper(delayMs)
            } catch (_: Throwable) {
                continue
            }
            // The fence is re-checked after each blocking step, so a change detected mid-iteration
            // abandons polling immediately.
            if (!commercialAuthorityIsCurrentAfterArm(paymentAttempt)) return null
            // The `return null` inside `also` is a non-local return from `pollForTarget`. A
            // refresh that yields another user ends polling, while a failed or null refresh reuses
            // `acceptedSession`.
            val refreshedSession = try {
                sessionRefresher()
            } catch (_: Throwable) {
                null
            }.also { session ->
                if (session != null && session.user.id != expectedUserID) return null
            } ?: acceptedSession
            if (!commercialAuthorityIsCurrentAfterArm(paymentAttempt)) return null

            val observed = try {
                billingClient.credits(refreshedSession)
            } catch (_: Throwable) {
                continue
            }
            if (!commercialAuthorityIsCurrentAfterArm(paymentAttempt)) return null
            val membership = observed.membership ?: continue
            // Lifetime needs an `active` lifetime state. A user without `plus` at baseline needs
            // `plus` access. A user already on `plus` needs more available units, e.g. a baseline
            // of 30 needs at least 31.
            val targetObserved = if (identity.isLifetime) {
                membership.lifetimeState == "active"
            } else if (!baselinePaid) {
                membership.accessState == "plus"
            } else {
                observed.availableUnits > baseline.availableUnits
            }
            if (targetObserved) return observed
        }
        return null
    }

    // Before the payment is armed, admission is judged by the runner. Any exception from either
    // check counts as not current.
    private fun commercialAuthorityIsCurrentBeforeArm(): Boolean =
        try {
            commercialAuthorityFence.invoke() && paymentRunner.beforeArmAdmissionIsCurrent()
        } catch (_: Throwable) {
            false
        }

    // After arming, the attempt's own reconciliation admission replaces the runner check.
    private fun commercialAuthorityIsCurrentAfterArm(
        paymentAttempt: MembershipAlipayPaymentAttempt,
    ): Boolean =
        try {
            commercialAuthorityFence.invoke() && paymentAttempt.reconciliationAdmissionIsCurrent()
        } catch (_: Throwable) {
            false
        }

    private fun authorityChangedBeforeSubmission(): AlipayMembershipPurchaseOutcome =
        AlipayMembershipPurchaseOutcome(
            category = AlipayMembershipPurchaseCategory.PaymentNotSubmitted,
            message = AUTHORITY_CHANGED_COPY,
        )

    // Requires a positive CNY amount and exactly one identity whose code, plan and SKU all match.
    // `singleOrNull` yields null on zero matches and would also yield null on duplicates.
    private fun resolvedIdentity(product: AndroidMembershipProduct): ResolvedIdentity? {
        if (product.amountCents <= 0L || product.currency != CURRENCY_CNY) return null
        return identities.singleOrNull {
            it.code == product.code &&
                it.planID == product.planId &&
                it.skuCode == product.skuCode
        }
    }

    // The order must be an open membership-pass order whose SKU, amount and currency equal the
    // product's, and the currency must be CNY.
    private fun orderMatches(order: BillingOrder, product: AndroidMembershipProduct): Boolean =
        order.id.isNotBlank() &&
            order.orderKind == ORDER_KIND_MEMBERSHIP_PASS &&
            order.status == ORDER_STATUS_OPEN &&
            order.skuCode == product.skuCode &&
            order.amountCents == product.amountCents &&
            order.currency == product.currency &&
            order.currency == CURRENCY_CNY

    // Every payment field is cross-checked against both the order and the product. The expected
    // provider is derived as `alipay_trade_app_pay`.substringBefore('_'), which is `alipay`.
    private fun paymentMatches(
        payment: CreateAlipayAppPaymentResponse,
        order: BillingOrder,
        product: AndroidMembershipProduct,
        paymentEnvironment: String,
    ): Boolean =
        payment.payment.id.isNotBlank() &&
            payment.payment.orderId == order.id &&
            payment.payment.provider == PAYMENT_METHOD_APP_PAY.substringBefore('_') &&
            payment.payment.environment == paymentEnvironment &&
            payment.payment.providerMethod == PAYMENT_METHOD_APP_PAY &&
            payment.payment.status == PAYMENT_STATUS_PENDING &&
            payment.payment.amountCents == product.amountCents &&
            payment.payment.amountCents == order.amountCents &&
            payment.payment.currency == product.currency &&
            payment.payment.currency == order.currency &&
            payment.clientAction.type == ACTION_TYPE_ORDER_STRING &&
            payment.clientAction.payload.isNotBlank()

    // Maps the runner's result status to user-facing copy; any unlisted status falls to the
    // generic message.
    private fun localResultMessage(resultStatus: String): String =
        when (resultStatus) {
            "9000" -> "支付成功，会员状态同步中。"
            "8000" -> "支付处理中，请稍后刷新会员状态。"
            "6001" -> "支付已取消。"
            "6002" -> "网络连接异常，支付结果待确认。"
            else -> "支付未完成。"
        }

    private fun failure(reason: AlipayMembershipPurchaseFailureReason): AlipayMembershipPurchaseException =
        AlipayMembershipPurchaseException(reason)

    // Catalog identity a product must match; `isLifetime` switches both the baseline rules and the
    // polling target.
    private data class ResolvedIdentity(
        val code: String,
        val planID: String,
        val skuCode: String,
        val isLifetime: Boolean,
    )

    private companion object {
        const val CURRENCY_CNY = "CNY"
        const val ORDER_KIND_MEMBERSHIP_PASS = "membership_pass"
        const val ORDER_STATUS_OPEN = "open"
        const val PAYMENT_METHOD_APP_PAY = "alipay_trade_app_pay"
        const val PAYMENT_STATUS_PENDING = "pending"
        const val ACTION_TYPE_ORDER_STRING = "order_string"
        const val AUTHORITY_CHANGED_COPY = "会员状态已更新，请重新发起购买。"
        // Statuses treated as possibly charged, so their outcome waits on backend credits instead
        // of being reported as not submitted.
        val SUBMITTED_STATUSES = setOf("9000", "8000", "6002")
        // Only `plus_lifetime` is marked lifetime; the other three plans use the access-state or
        // unit-increase test when polling.
        val identities = listOf(
            ResolvedIdentity("plus_weekly", "weekly", "plus_weekly_pass", false),
            ResolvedIdentity("plus_monthly", "monthly", "plus_monthly_pass", false),
            ResolvedIdentity("plus_yearly", "yearly", "plus_yearly_pass", false),
            ResolvedIdentity("plus_lifetime", "lifetime", "plus_lifetime_pass", true),
        )
    }
}
