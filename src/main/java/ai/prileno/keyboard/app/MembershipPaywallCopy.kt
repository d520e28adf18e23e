package ai.prileno.keyboard.app

internal object MembershipPaywallCopy {
    /**
     * Converts cents to a yuan label: 500 gives ¥5, 550 gives ¥5.5 and 505 gives ¥5.05. Zero or a
     * negative amount fails require.
     */
    fun catalogPriceLabel(amountCents: Long): String {
        require(amountCents > 0)
        val yuan = amountCents / 100
        val cents = amountCents % 100
        return when {
            cents == 0L -> "¥$yuan"
            cents % 10 == 0L -> "¥$yuan.${cents / 10}"
            else -> "¥$yuan.${cents.toString().padStart(2, '0')}"
        }
    }

    fun standardStatusLabel(lifecycle: String?): String = when (lifecycle) {
        "activeRenewing" -> "已开通"
        "activeCancelled" -> "有效期内"
        "inactiveRevoked" -> "已失效"
        "loading", "syncing" -> "同步中"
        else -> "尚未开通"
    }
}
