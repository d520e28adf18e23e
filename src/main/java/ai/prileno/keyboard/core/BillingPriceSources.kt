/*
 * Holds the backend catalog price-source name as a compile-time string constant.
 */
package ai.prileno.keyboard.core

object BillingPriceSources {
    const val BACKEND_CATALOG = "backendCatalog"
}
