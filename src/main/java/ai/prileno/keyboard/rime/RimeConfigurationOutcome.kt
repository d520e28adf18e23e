/*
 * Models an end state as one of three Active variants, each giving a deploy method, or
 * Unavailable, which has none. Every variant carries a list of failure evidence, which may be
 * empty.
 */
package ai.prileno.keyboard.rime

sealed interface RimeConfigurationOutcome {
    val evidence: List<RimeConfigurationFailureEvidence>

    /**
     * Lets callers read deployMethod without telling the active variants apart.
     */
    sealed interface Active : RimeConfigurationOutcome {
        val deployMethod: NativeRimeDeployMethod
    }

    data class TargetActive(
        override val deployMethod: NativeRimeDeployMethod,
        override val evidence: List<RimeConfigurationFailureEvidence>,
    ) : Active

    data class PreviousPatchActive(
        override val deployMethod: NativeRimeDeployMethod,
        override val evidence: List<RimeConfigurationFailureEvidence>,
    ) : Active

    data class BaseActive(
        override val deployMethod: NativeRimeDeployMethod,
        override val evidence: List<RimeConfigurationFailureEvidence>,
    ) : Active

    data class Unavailable(
        override val evidence: List<RimeConfigurationFailureEvidence>,
    ) : RimeConfigurationOutcome
}
