package ai.prileno.keyboard.app.adoption

/** Current epoch milliseconds from the system clock. */
internal object CurrentTimeMillis : () -> Long {
    /**
     * Wall-clock time, so successive values can go backwards if the system clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
