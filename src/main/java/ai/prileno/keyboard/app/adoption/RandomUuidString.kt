package ai.prileno.keyboard.app.adoption

import java.util.UUID

/** Generates a random UUID string. */
internal object RandomUuidString : () -> String {
    /**
     * Each call yields a fresh random version 4 UUID in 36-character hyphenated form.
     */
    override fun invoke(): String = UUID.randomUUID().toString()
}
