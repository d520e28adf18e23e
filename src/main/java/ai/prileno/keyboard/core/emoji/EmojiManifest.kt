/*
 * Turns the emoji manifest JSON into an immutable EmojiManifest and filters its emoji for display.
 * fromJson reads every field with getValue and the typed JSON accessors, so a missing key or a
 * value of the wrong JSON kind throws instead of yielding a partial manifest. visibleEmoji then
 * works only on the parsed emoji list and regionExclusions map, with no other shared state.
 */
package ai.prileno.keyboard.core.emoji

import ai.prileno.keyboard.core.agentJson
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parsed representation of the emoji manifest JSON. Holds the emoji set with dual en+zh keywords,
 * category grouping, the skin-tone model, a recents seed, per-region exclusions, and the per-emoji
 * `minEmojiVersion` gate. Built from the JSON via [fromJson].
 */
data class EmojiManifest(
    val schemaVersion: Int,
    val emojiVersion: String,
    val cldrVersion: String,
    val count: Int,
    val categories: List<String>,
    val categoryDisplay: Map<String, LocalizedName>,
    val skinToneModifiers: List<String>,
    val skinToneBases: List<String>,
    val seedRecents: List<String>,
    val regionExclusions: Map<String, List<String>>,
    val emoji: List<EmojiEntry>,
) {
    /** Display name for a category in both languages. */
    data class LocalizedName(val en: String, val zh: String)

    /**
     * Filter [emoji] to those whose minimum version does not exceed [maxVersion], and drop any emoji
     * excluded for [excludingRegion]. Pass a `null` region to skip region exclusion. Order is preserved.
     */
    fun visibleEmoji(maxVersion: EmojiVersion, excludingRegion: String? = null): List<EmojiEntry> {
        /**
         * An unknown region, or a null one, gives an empty exclusion set, so nothing is dropped.
         * For example, with regionExclusions {"CN": ["a"]}, region "CN" removes id "a", while "US"
         * removes nothing. The set makes each id check a hash lookup.
         */
        val excluded = if (excludingRegion != null) regionExclusions[excludingRegion].orEmpty().toSet() else emptySet()
        /**
         * Both conditions must hold: an entry is kept only if its minVersion compares at or below
         * maxVersion and its id is not excluded.
         */
        return emoji.filter { entry ->
            entry.minVersion <= maxVersion && entry.id !in excluded
        }
    }

    companion object {
        /**
         * Any required key that is absent makes parsing fail with an exception rather than fall
         * back to a default.
         */
        fun fromJson(raw: String): EmojiManifest {
            val root = agentJson.parseToJsonElement(raw).jsonObject
            val categories = root.getValue("categories").jsonArray.map { it.jsonPrimitive.content }
            // Each category name maps to its en and zh labels, and both labels are required.
            val categoryDisplay = root.getValue("categoryDisplay").jsonObject.entries.associate { (k, v) ->
                val o = v.jsonObject
                k to LocalizedName(o.getValue("en").jsonPrimitive.content, o.getValue("zh").jsonPrimitive.content)
            }
            val seedRecents = root.getValue("seedRecents").jsonArray.map { it.jsonPrimitive.content }
            val regionExclusions = root.getValue("regionExclusions").jsonObject.entries.associate { (k, v) ->
                k to v.jsonArray.map { it.jsonPrimitive.content }
            }
            // Entries stay in JSON array order. Each entry needs every field, and both the en and
            // zh keyword arrays are required.
            val emoji = root.getValue("emoji").jsonArray.map { el ->
                val o = el.jsonObject
                val kw = o.getValue("kw").jsonObject
                EmojiEntry(
                    id = o.getValue("id").jsonPrimitive.content,
                    seq = o.getValue("seq").jsonPrimitive.content,
                    group = o.getValue("group").jsonPrimitive.content,
                    order = o.getValue("order").jsonPrimitive.int,
                    minEmojiVersion = o.getValue("minEmojiVersion").jsonPrimitive.content,
                    skinToneBase = o.getValue("skinToneBase").jsonPrimitive.boolean,
                    name = o.getValue("name").jsonPrimitive.content,
                    kw = EmojiEntry.Keywords(
                        en = kw.getValue("en").jsonArray.map { it.jsonPrimitive.content },
                        zh = kw.getValue("zh").jsonArray.map { it.jsonPrimitive.content },
                    ),
                )
            }
            // cldrVersion is the only optional key and becomes an empty string when absent. count
            // is copied from the JSON as given, apart from the size of the emoji list.
            return EmojiManifest(
                schemaVersion = root.getValue("schemaVersion").jsonPrimitive.int,
                emojiVersion = root.getValue("emojiVersion").jsonPrimitive.content,
                cldrVersion = root["cldrVersion"]?.jsonPrimitive?.content ?: "",
                count = root.getValue("count").jsonPrimitive.int,
                categories = categories,
                categoryDisplay = categoryDisplay,
                skinToneModifiers = root.getValue("skinToneModifiers").jsonArray.map { it.jsonPrimitive.content },
                skinToneBases = root.getValue("skinToneBases").jsonArray.map { it.jsonPrimitive.content },
                seedRecents = seedRecents,
                regionExclusions = regionExclusions,
                emoji = emoji,
            )
        }
    }
}
