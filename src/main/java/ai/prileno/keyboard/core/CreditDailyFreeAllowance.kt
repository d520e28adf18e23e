/*
 * Holds a count of daily free credit units and the next refill time as text.
 */
package ai.prileno.keyboard.core

data class CreditDailyFreeAllowance(
  val units: Long,
  val nextRefillAt: String,
)
