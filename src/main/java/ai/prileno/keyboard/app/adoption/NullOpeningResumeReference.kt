package ai.prileno.keyboard.app.adoption

/** Resolves every opening-resume reference to nothing. */
internal object NullOpeningResumeReference : (AdoptionOpeningResumeReference) -> Nothing? {
    /**
     * Nothing? admits only null, so every reference resolves to null.
     */
    override fun invoke(reference: AdoptionOpeningResumeReference): Nothing? = null
}
