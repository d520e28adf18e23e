/*
 * Task types with their wire strings; fromWireValue maps a string back and throws
 * IllegalArgumentException for an unknown one.
 */
package ai.prileno.keyboard.core

enum class AdoptionTaskType(val wireValue: String) {
    HelpReply("help_reply"),
    ScreenshotOpening("screenshot_opening");

    companion object {
        fun fromWireValue(value: String): AdoptionTaskType =
            entries.firstOrNull { it.wireValue == value }
                ?: throw IllegalArgumentException("unknown Adoption V2 task: $value")
    }
}
