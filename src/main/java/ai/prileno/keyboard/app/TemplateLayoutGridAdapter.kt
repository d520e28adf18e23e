package ai.prileno.keyboard.app

import android.content.Context

/**
 * Adding 0.5 rounds to nearest, e.g. 3 at density 2.625 gives 7.875, which becomes 8.
 */
private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
