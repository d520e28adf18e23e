/*
 * Builds a three-emoji manifest and a matching version 2 search index inline, then checks how
 * EmojiSearchIndexV2.panelMatches ranks results. record() writes one index entry per manifest
 * position with English and Chinese aliases, and pinyin() derives full spelling, initials and
 * syllables from the syllables given. The index header declares tiers exact over prefix over
 * substring, fields alias over full pinyin over initials, and ties broken by manifest order; the
 * assertions expect results in that order, with case ignored and trailing punctuation not blocking
 * a match.
 */
package ai.prileno.keyboard.core.emoji

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EmojiSearchIndexV2Test {
    private val sha = "0".repeat(64)
    /**
     * Manifest order follows list position: 1F600 is 0, 1F602 is 1, 1F60A is 2.
     */
    private val ids = listOf("1F600", "1F602", "1F60A")

    private val manifest = EmojiManifest.fromJson(
        """{"schemaVersion":1,"emojiVersion":"15.1","cldrVersion":"44","count":3,"categories":["smileys"],
        "categoryDisplay":{"smileys":{"en":"Smileys","zh":"笑脸"}},"skinToneModifiers":[],"skinToneBases":[],
        "seedRecents":[],"regionExclusions":{},"emoji":[""" +
            ids.mapIndexed { order, id ->
                """{"id":"$id","seq":"$id","group":"smileys","order":$order,"minEmojiVersion":"1.0",
                "skinToneBase":false,"name":"$id","kw":{"en":[],"zh":[]}}"""
            }.joinToString(",") + "]}",
    )

    /**
     * aliases and pinyin arrive as already-quoted JSON fragments, so callers pass the inner list
     * text.
     */
    private fun record(order: Int, en: String, zh: String, pinyin: String) =
        """{"emojiId":"${ids[order]}","order":$order,"aliases":{"en":[$en],"zh":[$zh]},"pinyin":[$pinyin]}"""

    /**
     * For syllables xiao and lian: full xiaolian, initials xl, syllables ["xiao","lian"].
     */
    private fun pinyin(alias: String, vararg syllables: String) =
        """{"alias":"$alias","full":"${syllables.joinToString("")}","initials":"${syllables.joinToString("") { it.take(1) }}",
        "syllables":[${syllables.joinToString(",") { "\"$it\"" }}]}"""

    /**
     * Parsed together with manifest; each record's order and emojiId match the manifest position.
     */
    private val index = EmojiSearchIndexV2.fromJson(
        """{"schemaVersion":2,"generator":"generate_search_index.py","normalizationVersion":1,"rankingVersion":1,
        "normalization":{"text":"v1","pinyin":"v1","scalarSemantics":{"comparisonUnit":"unicodeScalar",
          "equality":"exactScalarSequence","prefix":"exactScalarPrefix","substring":"exactContiguousScalarSubsequence",
          "lexicographicOrder":"scalarValueAscendingThenShorterPrefix"}},
        "ranking":{"tiers":{"exact":3,"prefix":2,"substring":1},"fieldPriority":{"alias":3,"pinyinFull":2,"pinyinInitials":1},
          "minimumInitialsQueryLength":2,"inlinePolicy":"exactSingleTrigger",
          "tieBreak":["tierDescending","fieldPriorityDescending","manifestOrderAscending","emojiIdAscending"]},
        "manifestSource":{"file":"emoji.json","schemaVersion":1,"emojiVersion":"15.1","cldrVersion":"44","count":3,"sha256":"$sha"},
        "cldrTtsSources":[""" + EXPECTED_CLDR_TTS_FILES.joinToString(",") { """{"file":"$it","sha256":"$sha"}""" } + """],
        "unicodeLicenseSource":{"file":"shared/emoji/sources/UNICODE-CLDR-LICENSE.txt","sha256":"$sha",
          "licenseName":"Unicode License V3","sourceHeaderSpdx":"Unicode-DFS-2016"},
        "pinyinSource":{"file":"p.txt","sha256":"$sha","metadataFile":"p.json","metadataSha256":"$sha","recipe":"r","ref":"r",
          "licenses":["Apache-2.0","CC-BY-4.0"],"selectionPolicy":"s","legalNotices":[
          {"role":"degradationPatchAuthors","license":"Apache-2.0","file":"a","sha256":"$sha"},
          {"role":"degradationPatchLicense","license":"Apache-2.0","file":"b","sha256":"$sha"},
          {"role":"wanxiangDictionary","license":"CC-BY-4.0","file":"c","sha256":"$sha"}]},
        "pinyinOverrideSource":{"file":"o.json","schemaVersion":1,"sha256":"$sha"},
        "inlineTriggerSource":{"file":"t.json","schemaVersion":1,"sha256":"$sha"},
        "count":3,"inlineTriggers":[],"records":[
        ${record(0, "\"grin\",\"grinning face\"", "\"笑脸\"", pinyin("笑脸", "xiao", "lian"))},
        ${record(1, "\"joy\",\"tears of joy\"", "\"笑哭\"", pinyin("笑哭", "xiao", "ku"))},
        ${record(2, "\"smile\",\"smiling face\"", "\"微笑\",\"笑\"", pinyin("微笑", "wei", "xiao") + "," + pinyin("笑", "xiao"))}
        ]}""",
        manifest,
    )

    @Test
    fun panelRanksByTierThenFieldThenManifestOrder() {
        val all = ids.toSet()
        // Xiao equals the full pinyin of 1F60A's alias 笑 and is a prefix of xiaolian and xiaoku,
        // so 1F60A leads and the two prefix matches follow by manifest order.
        val xiao = index.panelMatches("Xiao", all, 10)
        assertEquals(listOf("1F60A", "1F600", "1F602"), xiao.map { it.emojiId })
        assertEquals(
            listOf(EmojiSearchMatchTierV2.EXACT, EmojiSearchMatchTierV2.PREFIX, EmojiSearchMatchTierV2.PREFIX),
            xiao.map { it.tier },
        )
        // With 1F60A hidden and a limit of 1, only the first prefix match, 1F600, remains.
        assertEquals(listOf("1F600"), index.panelMatches("xiao", all - "1F60A", 1).map { it.emojiId })
        // Initials count from two scalars on: "xk" matches them, while "x" (the initials of 笑) never does.
        assertEquals(EmojiSearchMatchFieldV2.PINYIN_INITIALS, index.panelMatches("xk", all, 10).single().field)
        // The query matches the aliases grinning face and smiling face but not tears of joy; the
        // two tie and come in manifest order.
        assertEquals(listOf("1F600", "1F60A"), index.panelMatches("FACE!", all, 10).map { it.emojiId })
        assertTrue(index.panelMatches("x", all, 10).none { it.field == EmojiSearchMatchFieldV2.PINYIN_INITIALS })
        // A query of punctuation alone matches nothing.
        assertTrue(index.panelMatches("?!", all, 10).isEmpty())
    }
}
