/*
 * Holds the one-time-pass product kind as a compile-time string constant.
 */
package ai.prileno.keyboard.core

object BillingProductKinds {
    const val ONE_TIME_PASS = "oneTimePass"
}
