/*
 * Holds one feedback attachment; init throws IllegalArgumentException for a blank name or type,
 * CR/LF or quote characters, empty bytes, or oversize content.
 */
package ai.prileno.keyboard.core

data class SupportFeedbackAttachment(
    val fileName: String,
    val contentType: String,
    val bytes: ByteArray,
) {
    init {
        require(fileName.isNotBlank())
        require('\r' !in fileName && '\n' !in fileName && '"' !in fileName)
        require(contentType.isNotBlank())
        require('\r' !in contentType && '\n' !in contentType)
        require(bytes.isNotEmpty())
        require(bytes.size <= MAX_BYTES)
    }

    companion object {
        /**
         * 512 * 1024 = 524288 bytes; a file of exactly that size passes.
         */
        const val MAX_BYTES: Int = 512 * 1024
    }
}
