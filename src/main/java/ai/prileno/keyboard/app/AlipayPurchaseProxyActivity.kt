/*
 * Runs a membership purchase that the keyboard started, in a short-lived activity. The keyboard
 * builds the launch intent with the companion's intent(), which carries the source, the display
 * snapshot id and the product's commerce fields as extras. onCreate parses them back into a
 * PurchaseRequest and hands it to a background thread. There purchase() checks the request against
 * the stored state, pays through the coordinator and, on a paid or pending outcome, republishes
 * membership. The resulting message is toasted on the UI thread before finishing.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.ProductAnalyticsEventName
import ai.prileno.keyboard.core.ProductAnalyticsOccurrence
import ai.prileno.keyboard.core.ProductAnalyticsSource
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import java.time.Instant
import java.util.UUID

/**
 * Pays for the plan the keyboard showed, without opening the main app. The product is checked
 * again against the stored snapshot the keyboard rendered; the purchase then runs off the main
 * thread through the same coordinator as the app's paywall, and the activity finishes with the
 * outcome as a toast.
 */
class AlipayPurchaseProxyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated proxy does not pay a second time.
        if (savedInstanceState != null) {
            finish()
            return
        }
        // A missing extra or an amount of zero or less gives null, which becomes the stale message
        // with no network work at all.
        val request = PurchaseRequest.from(intent)
        // Storage and network work run on this named thread; the toast and finish are posted back
        // with runOnUiThread.
        Thread({
            val message = request?.let(::purchase) ?: STALE_MESSAGE
            runOnUiThread {
                // The application context keeps the toast valid after finish destroys the
                // activity.
                Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
                finish()
            }
        }, "alipay-purchase-proxy").start()
    }

    /**
     * Returns the text to toast. The stale message comes back when there is no authority for the
     * resolved environment, when the runtime policy refuses, when the stored snapshot has another
     * display id, or when no single purchasable product matches the fingerprint.
     */
    private fun purchase(request: PurchaseRequest): String {
        val prefs = AppPrefs.prefs(this)
        val authStore = AndroidAuthSessionStore(prefs)
        val resolver = AndroidMembershipAuthorityResolver(prefs, authStore)
        val environment = AppBuildConfig.resolveBackendEnvironment(AppPrefs.backendEnvironmentRawOrNull(prefs))
        val apiClient = agentKeyboardApiClient(environment)
        val sessionResolver = AndroidAuthSessionResolver(authStore) { apiClient.refreshSession(it) }
        // A failed refresh is ignored here; the authority lookup on the next line decides whether
        // to go on.
        runCatching { sessionResolver.resolveForApi() }
        val authority = resolver.current()?.takeIf { it.scope.backendEnvironment == environment } ?: return STALE_MESSAGE
        if (!AndroidAlipayRuntimePolicy.allows(environment, AppBuildConfig.distributionChannel)) return STALE_MESSAGE
        val stateStore = AndroidMembershipStateStore(prefs)
        // This provider is shared by the coordinator's fence and the reconciler, so both judge
        // currency against the same locked authority read.
        val currentAuthority = AndroidMembershipCurrentAuthorityProvider { resolver.currentLocked()?.scope }
        val snapshot = stateStore.readForAuthority(authority.scope)
            ?.takeIf { it.displaySnapshotID == request.displaySnapshotID }
            ?: return STALE_MESSAGE
        // singleOrNull is also null when two stored products share the fingerprint, so an
        // ambiguous match counts as stale.
        val product = snapshot.products.singleOrNull { it.hasSameCommerceFingerprint(request.product) && it.isPurchasable }
            ?: return STALE_MESSAGE
        val reporter = AndroidProductAnalyticsReporter(this, { agentKeyboardApiClient(it) })
        return try {
            // The start event is best effort: a failure to record it is caught and the payment
            // still runs.
            runCatching {
                reporter.record(
                    session = authority.scopedSession.session,
                    environment = environment,
                    name = ProductAnalyticsEventName.PurchaseStarted,
                    source = ProductAnalyticsSource.fromWireValue(AndroidPaywallSource.fromMembershipIntent(request.source).value),
                    occurrence = ProductAnalyticsOccurrence(UUID.randomUUID().toString(), Instant.now().toString()),
                    productId = product.skuCode,
                )
            }
            // The fence lets the coordinator go on only while the snapshot is still the current
            // publication; an exception in that check counts as not current.
            val outcome = alipayMembershipPurchaseCoordinator(
                apiClient = apiClient,
                scope = authority.scope,
                sessionRefresher = { sessionResolver.resolveForApi() },
                commercialAuthorityFence = { runCatching { stateStore.isCurrentPublication(snapshot, currentAuthority) }.getOrDefault(false) },
            ).purchase(authority.scopedSession.session, product, false, "production")
            // Only these two categories lead to reconciliation; any other outcome just returns its
            // message.
            if (outcome.category == AlipayMembershipPurchaseCategory.TargetObserved ||
                outcome.category == AlipayMembershipPurchaseCategory.SubmittedPendingBackend
            ) {
                // The keyboard reads the published snapshot, so the paid state is published here.
                runCatching {
                    // Runs only if the reconciliation store holds a pending payment, then
                    // refreshes the repository for that payment's session; any failure is dropped
                    // and the outcome's message is still returned.
                    AndroidMembershipPaymentReconciler(
                        AndroidMembershipPaymentReconciliationStore(prefs),
                        MembershipPaymentContextProvider(resolver),
                        currentAuthority,
                    ).reconcileIfPending { context ->
                        AndroidMembershipRepository(
                            publicationStore = stateStore,
                            dataSourceFactory = AndroidMembershipDataSourceFactory { ApiAndroidMembershipDataSource(agentKeyboardApiClient(it)) },
                            currentAuthority = { resolver.current() },
                        ).refresh(context.scopedSession, environment)
                    }
                }
            }
            outcome.message
        } catch (error: AlipayMembershipPurchaseException) {
            // A coordinator failure without a message, and any other throwable, fall back to the
            // text of the Other reason.
            error.message ?: AlipayMembershipPurchaseFailureReason.Other.userText
        } catch (_: Throwable) {
            AlipayMembershipPurchaseFailureReason.Other.userText
        } finally {
            reporter.close()
        }
    }

    private class PurchaseRequest(
        val source: String,
        val displaySnapshotID: String,
        val product: AndroidMembershipProduct,
    ) {
        companion object {
            /**
             * Display fields are left empty and availability is fixed, because only the commerce
             * fingerprint is compared with the stored product; a missing source becomes an empty
             * string.
             */
            fun from(intent: Intent?): PurchaseRequest? {
                intent ?: return null
                val product = AndroidMembershipProduct(
                    code = intent.getStringExtra(EXTRA_CODE) ?: return null,
                    planId = intent.getStringExtra(EXTRA_PLAN_ID) ?: return null,
                    skuCode = intent.getStringExtra(EXTRA_SKU_CODE) ?: return null,
                    amountCents = intent.getLongExtra(EXTRA_AMOUNT_CENTS, 0L).takeIf { it > 0L } ?: return null,
                    currency = intent.getStringExtra(EXTRA_CURRENCY) ?: return null,
                    catalogPurchasable = intent.getBooleanExtra(EXTRA_CATALOG_PURCHASABLE, false),
                    mainTitle = "",
                    overlayTitle = "",
                    priceLabel = "",
                    periodLabel = "",
                    detailText = "",
                    availability = AndroidMembershipProductAvailability.Available,
                    isPrimary = false,
                )
                return PurchaseRequest(
                    source = intent.getStringExtra(EXTRA_SOURCE).orEmpty(),
                    displaySnapshotID = intent.getStringExtra(EXTRA_DISPLAY_SNAPSHOT_ID) ?: return null,
                    product = product,
                )
            }
        }
    }

    companion object {
        private const val STALE_MESSAGE = "会员状态已更新，请重新发起购买。"
        /**
         * Extra keys are shared by intent() and PurchaseRequest.from; renaming one side only makes
         * every launch parse as stale.
         */
        private const val EXTRA_SOURCE = "ai.prileno.keyboard.extra.PURCHASE_SOURCE"
        private const val EXTRA_DISPLAY_SNAPSHOT_ID = "ai.prileno.keyboard.extra.PURCHASE_DISPLAY_SNAPSHOT_ID"
        private const val EXTRA_CODE = "ai.prileno.keyboard.extra.PURCHASE_PRODUCT_CODE"
        private const val EXTRA_PLAN_ID = "ai.prileno.keyboard.extra.PURCHASE_PLAN_ID"
        private const val EXTRA_SKU_CODE = "ai.prileno.keyboard.extra.PURCHASE_SKU_CODE"
        private const val EXTRA_AMOUNT_CENTS = "ai.prileno.keyboard.extra.PURCHASE_AMOUNT_CENTS"
        private const val EXTRA_CURRENCY = "ai.prileno.keyboard.extra.PURCHASE_CURRENCY"
        private const val EXTRA_CATALOG_PURCHASABLE = "ai.prileno.keyboard.extra.PURCHASE_CATALOG_PURCHASABLE"

        /** The product travels as its commerce fingerprint, which is all the check needs. */
        internal fun intent(
            context: Context,
            source: String,
            displaySnapshotID: String,
            product: AndroidMembershipProduct,
        ): Intent = Intent(context, AlipayPurchaseProxyActivity::class.java)
            .putExtra(EXTRA_SOURCE, source)
            .putExtra(EXTRA_DISPLAY_SNAPSHOT_ID, displaySnapshotID)
            .putExtra(EXTRA_CODE, product.code)
            .putExtra(EXTRA_PLAN_ID, product.planId)
            .putExtra(EXTRA_SKU_CODE, product.skuCode)
            .putExtra(EXTRA_AMOUNT_CENTS, product.amountCents)
            .putExtra(EXTRA_CURRENCY, product.currency)
            .putExtra(EXTRA_CATALOG_PURCHASABLE, product.catalogPurchasable)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_NO_ANIMATION)
    }
}
