package ai.prileno.keyboard.app.typing

/** Classification of an observed host projection. */
sealed interface HostProjectionObservation {
    /**
     * Only Expected carries evidence; Unexplained holds none.
     */
    data class Expected(val evidence: HostProjectionEvidence) : HostProjectionObservation
    data object Unexplained : HostProjectionObservation
}
