/*
 * Stateless policy helpers: they classify a network frame as evidence, decide whether HTTP may be
 * tried, and compute jittered retry and offline delays plus overflow-capped addition.
 */
package ai.prileno.keyboard.app.adoption

object AdoptionDrainDeliveryPolicy {
    fun classify(frame: AdoptionNetworkCapabilityFrame): AdoptionNetworkEvidence =
        when {
            !frame.activeNetworkPresent -> AdoptionNetworkEvidence.NoNetwork
            !frame.capabilitiesAvailable -> AdoptionNetworkEvidence.NoNetwork
            !frame.hasInternet -> AdoptionNetworkEvidence.NoNetwork
            frame.isValidated -> AdoptionNetworkEvidence.InternetValidated
            else -> AdoptionNetworkEvidence.InternetUnvalidated
        }

    fun mayAttemptHttp(evidence: AdoptionNetworkEvidence): Boolean =
        evidence != AdoptionNetworkEvidence.NoNetwork

    fun retryDelayMs(
        nextAttemptCount: Int,
        nextLong: (Long) -> Long,
    ): Long {
        // Counts below 1 clamp to the first base and counts above six reuse the last; for example,
        // count 3 gives 30000 ms.
        val baseMs = retryBasesMs[(nextAttemptCount - 1).coerceIn(0, retryBasesMs.lastIndex)]
        val halfWidth = baseMs / 2
        val endExclusive = halfWidth + 1
        val value = nextLong(endExclusive)
        require(value in 0 until endExclusive) {
            "random jitter is outside requested bound"
        }
        // The result falls within [base/2, base]; for example, with a 5000 ms base, jitter of
        // 0..2500 gives 2500..5000 ms.
        return halfWidth + value
    }

    fun offlineDelayMs(observationCount: Int): Long {
        require(observationCount > 0) {
            "observationCount must be positive"
        }
        return if (observationCount == 1) {
            60L * 60L * 1_000L
        } else {
            6L * 60L * 60L * 1_000L
        }
    }

    fun saturatingAdd(
        left: Long,
        right: Long,
    ): Long {
        require(left >= 0L && right >= 0L) {
            "timestamps and delays must not be negative"
        }
        // Checking headroom before adding avoids Long overflow; for example, MAX-1 plus 5 returns
        // MAX.
        return if (Long.MAX_VALUE - left < right) {
            Long.MAX_VALUE
        } else {
            left + right
        }
    }

    private val retryBasesMs = longArrayOf(
        1L * 1_000L,
        5L * 1_000L,
        30L * 1_000L,
        5L * 60L * 1_000L,
        60L * 60L * 1_000L,
        6L * 60L * 60L * 1_000L,
    )
}
