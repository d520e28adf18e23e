/*
 * Turns kotlinx.serialization JSON elements into EmojiSearchIndexV2 records, inline triggers and
 * versioned sources, and checks decoded strings. Each decoder first demands an object whose key
 * set matches exactly, then reads typed fields through the required* accessors. A missing, extra
 * or mistyped field throws IllegalArgumentException. The validate* functions test strings against
 * the regexes below and against EmojiSearchNormalizationV2 output.
 */
@file:JvmName("EmojiSearchIndexV2Kt")

package ai.prileno.keyboard.core.emoji

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

private val SHA256 = Regex("^[0-9a-f]{64}$")

/**
 * Uppercase hex groups joined by single hyphens: A1-B2 passes, while a1, -A1 or A1--B2 fail.
 */
private val EMOJI_ID = Regex("^[0-9A-F]+(?:-[0-9A-F]+)*$")

/**
 * Same hyphen-joined shape as emoji ids, but with lowercase letters and digits, e.g. smile-2.
 */
internal val TRIGGER_ID = Regex("^[a-z0-9]+(?:-[a-z0-9]+)*$")

private val COMPACT_PINYIN = Regex("^[a-z0-9]+$")

internal val EXPECTED_CLDR_TTS_FILES: List<String> = listOf(
    "shared/emoji/sources/cldr-annotations-en.xml",
    "shared/emoji/sources/cldr-annotations-zh.xml",
    "shared/emoji/sources/cldr-annotationsDerived-en.xml",
    "shared/emoji/sources/cldr-annotationsDerived-zh.xml",
)

internal fun validateSha256(value: String, path: String) {
    require(SHA256.matches(value)) { "$path must be lowercase SHA-256" }
}

internal fun validateEmojiId(value: String, path: String) {
    require(EMOJI_ID.matches(value)) { "$path is invalid" }
}

/**
 * The value must pass the character check and also come back unchanged from pinyin normalization,
 * so any value that normalization would alter is rejected.
 */
internal fun validateCompactPinyin(value: String, path: String) {
    require(COMPACT_PINYIN.matches(value)) { "$path must be compact ASCII pinyin" }
    require(EmojiSearchScalarSemanticsV2.equal(EmojiSearchNormalizationV2.pinyin(value), value)) {
        "$path is not normalized"
    }
}

internal fun validateNormalizedTextList(values: List<String>, path: String) {
    // Strict sorting also rules out repeated values, so duplicates fail this one check.
    require(EmojiSearchScalarSemanticsV2.isStrictlySorted(values)) { "$path must be scalar-sorted and unique" }
    values.forEach { value ->
        require(value.isNotEmpty()) { "$path contains an empty value" }
        require(EmojiSearchScalarSemanticsV2.equal(EmojiSearchNormalizationV2.text(value), value)) {
            "$path contains a non-normalized value"
        }
    }
}

/**
 * Checks key sets at the record, aliases and each pinyin item but only type-checks values; none of
 * the validate* functions is called here.
 */
internal fun JsonElement.decodeRecord(path: String): EmojiSearchIndexV2.Record {
    val record = requiredObject(path)
        .withKeys(setOf("emojiId", "order", "aliases", "pinyin"), path)
    val aliases = record
        .requiredObject("aliases")
        .withKeys(setOf("en", "zh"), "$path.aliases")
    return EmojiSearchIndexV2.Record(
        emojiId = record.requiredString("emojiId"),
        order = record.requiredInt("order"),
        aliases = EmojiSearchIndexV2.Aliases(aliases.requiredStringList("en"), aliases.requiredStringList("zh")),
        pinyin = record.requiredArray("pinyin").mapIndexed { index, item ->
            val alias = "$path.pinyin[$index]"
            item.requiredObject(alias).withKeys(setOf("alias", "full", "initials", "syllables"), alias).let {
                EmojiSearchIndexV2.PinyinAlias(
                    it.requiredString("alias"),
                    it.requiredString("full"),
                    it.requiredString("initials"),
                    it.requiredStringList("syllables"),
                )
            }
        },
    )
}

/**
 * Mirrors decodeRecord: exact keys triggerId, emojiIds and values, where values must hold exactly
 * the en, zh and pinyin string lists.
 */
internal fun JsonElement.decodeInlineTrigger(path: String): EmojiSearchIndexV2.InlineTrigger {
    val trigger = requiredObject(path)
        .withKeys(setOf("triggerId", "emojiIds", "values"), path)
    val values = trigger
        .requiredObject("values")
        .withKeys(setOf("en", "zh", "pinyin"), "$path.values")
    return EmojiSearchIndexV2.InlineTrigger(
        triggerId = trigger.requiredString("triggerId"),
        emojiIds = trigger.requiredStringList("emojiIds"),
        values = EmojiSearchIndexV2.InlineValues(
            values.requiredStringList("en"),
            values.requiredStringList("zh"),
            values.requiredStringList("pinyin"),
        ),
    )
}

internal fun JsonObject.requiredVersionedSource(name: String): EmojiSearchIndexV2.VersionedSource =
    requiredObject(name).withKeys(setOf("file", "schemaVersion", "sha256"), name).let {
        EmojiSearchIndexV2.VersionedSource(
            it.requiredString("file"),
            it.requiredInt("schemaVersion"),
            it.requiredString("sha256"),
        )
    }

internal fun JsonElement.requiredObject(path: String): JsonObject =
    requireNotNull(this as? JsonObject) { "$path must be an object" }

/**
 * Returns the receiver so a key check can be chained before field reads.
 */
internal fun JsonObject.withKeys(expected: Set<String>, path: String): JsonObject = also {
    requireKeys(expected, path)
}

internal fun JsonObject.requireKeys(expected: Set<String>, path: String) {
    // Set equality: missing and extra keys both fail; each side is sorted in the message.
    require(keys == expected) { "$path keys mismatch: expected=${expected.sorted()} actual=${keys.sorted()}" }
}

internal fun JsonObject.requiredObject(name: String): JsonObject =
    requireNotNull(this[name] as? JsonObject) { "$name must be an object" }

internal fun JsonObject.requiredArray(name: String): JsonArray =
    requireNotNull(this[name] as? JsonArray) { "$name must be an array" }

internal fun JsonObject.requiredString(name: String): String {
    val primitive = requireNotNull(this[name] as? JsonPrimitive) { "$name must be a string" }
    // JSON null and numbers are primitives too; isString rejects them so only quoted values pass.
    require(primitive.isString) { "$name must be a string" }
    return primitive.content
}

internal fun JsonObject.requiredInt(name: String): Int {
    val primitive = requireNotNull(this[name] as? JsonPrimitive) { "$name must be an integer" }
    // A quoted "5" is refused here even though its content would parse.
    require(!primitive.isString) { "$name must be an integer" }
    // intOrNull yields null for fractions or values beyond Int range, e.g. 1.5 or 3000000000,
    // which then fail.
    return requireNotNull(primitive.intOrNull) { "$name must be an integer" }
}

/**
 * Every element must be a JSON string; an empty array gives an empty list, with order and
 * duplicates unchecked.
 */
internal fun JsonObject.requiredStringList(name: String): List<String> = requiredArray(name).mapIndexed { index, item ->
    val primitive = requireNotNull(item as? JsonPrimitive) { "$name[$index] must be a string" }
    require(primitive.isString) { "$name[$index] must be a string" }
    primitive.content
}
