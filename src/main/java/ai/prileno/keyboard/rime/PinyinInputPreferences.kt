/*
 * Holds the fuzzy pinyin toggle and round-trips it through a one-field JSON object. encodeToJson
 * writes the field, and parseOrDefault reads it back, falling back to factoryDefault whenever the
 * input cannot yield a boolean.
 */
package ai.prileno.keyboard.rime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

data class PinyinInputPreferences(
    val fuzzyPinyinEnabled: Boolean = false,
) {
    /**
     * Uses data-class equality across all constructor fields, so any value with fuzzy pinyin off
     * counts as the factory default.
     */
    val isFactoryDefault: Boolean get() = this == factoryDefault

    fun encodeToJson(): String = buildJsonObject {
        put("fuzzyPinyinEnabled", fuzzyPinyinEnabled)
    }.toString()

    companion object {
        val factoryDefault: PinyinInputPreferences = PinyinInputPreferences(fuzzyPinyinEnabled = false)

        fun parseOrDefault(json: String?): PinyinInputPreferences {
            // Blank, non-JSON, explicit null, wrong-type, and missing fields use factory defaults
            if (json.isNullOrBlank()) return factoryDefault
            // If the top-level JSON is not an object, jsonObject throws and runCatching turns that
            // into the default.
            return runCatching {
                val rawEnabled =
                    Json.parseToJsonElement(json).jsonObject["fuzzyPinyinEnabled"] ?: return@runCatching factoryDefault
                PinyinInputPreferences(
                    fuzzyPinyinEnabled = rawEnabled.jsonPrimitive.booleanOrNull ?: return@runCatching factoryDefault,
                )
            }.getOrDefault(factoryDefault)
        }
    }
}
