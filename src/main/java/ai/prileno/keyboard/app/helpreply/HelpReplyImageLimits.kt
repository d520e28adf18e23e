/*
 * Fixed caps for images: at most three, each up to 10 MiB, and 30 MiB combined.
 */
package ai.prileno.keyboard.app.helpreply

object HelpReplyImageLimits {
    const val MAX_IMAGE_COUNT: Int = 3
    const val MAX_IMAGE_BYTES: Long = 10L * 1024L * 1024L
    const val MAX_TOTAL_IMAGE_BYTES: Long = 30L * 1024L * 1024L
}
