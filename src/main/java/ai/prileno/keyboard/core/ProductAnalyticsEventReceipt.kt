/*
 * Holds one server receipt for a batched event, identified by its index.
 */
package ai.prileno.keyboard.core

data class ProductAnalyticsEventReceipt(val index: Int, val eventId: String?, val status: String, val code: String?)
