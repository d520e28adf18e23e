package ai.prileno.keyboard.app.adoption

/** Default string observer that ignores its argument. */
internal object NullStringObserver : (String) -> Nothing? {
    /**
     * The text is ignored, and the Nothing? return type permits only null.
     */
    override fun invoke(text: String): Nothing? = null
}
