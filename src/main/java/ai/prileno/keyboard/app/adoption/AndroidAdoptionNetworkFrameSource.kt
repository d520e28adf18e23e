package ai.prileno.keyboard.app.adoption

/** Source of a frozen network capability frame. */
internal fun interface AndroidAdoptionNetworkFrameSource {
    /**
     * Each call returns one snapshot that callers classify instead of reading live state.
     */
    fun freeze(): AdoptionNetworkCapabilityFrame
}
