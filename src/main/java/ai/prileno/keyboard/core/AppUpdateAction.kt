/*
 * Maps the update actions to their wire strings and parses those strings back.
 */
package ai.prileno.keyboard.core

enum class AppUpdateAction(val wireValue: String) {
    None("none"),
    Optional("optional_update"),
    Force("force_update"),
    Unsupported("unsupported"),
    ConfigError("config_error"),
    ;

    companion object {
        /**
         * Matching is exact; an unknown value such as "Force" throws IllegalArgumentException
         * instead of falling back to None.
         */
        fun fromWireValue(raw: String): AppUpdateAction =
            entries.firstOrNull { it.wireValue == raw }
                ?: throw IllegalArgumentException("unsupported update action: $raw")
    }
}
