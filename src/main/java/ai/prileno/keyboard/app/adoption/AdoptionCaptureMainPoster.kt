package ai.prileno.keyboard.app.adoption

/** Posts actions to the main thread. */
internal interface AdoptionCaptureMainPoster {
    /**
     * The caller gets no handle back, so a posted action cannot be cancelled here.
     */
    fun post(action: () -> Unit)
}
