/*
 * Holds a decoded emoji search index and answers two kinds of lookup against it: ranked panel
 * search over each emoji's aliases and pinyin readings, and inline search that fires only on an
 * exact hit of a single trigger. The companion fromJson decodes JSON into the nested data classes
 * and then runs validate, which pins the contract and source metadata to fixed values and checks
 * the record and trigger invariants. The two-argument overload also checks the result against an
 * EmojiManifest through validateAgainst. Both searches normalize the query twice, once as text and
 * once as pinyin, and compare strings only through EmojiSearchScalarSemanticsV2. Only fromJson
 * runs validate, so an instance built directly with the constructor has not had any of these
 * invariants checked.
 */
package ai.prileno.keyboard.core.emoji

import ai.prileno.keyboard.core.agentJson

/**
 * Fields mirror the top-level JSON keys in topLevelKeys one for one. count must equal records.size
 * and manifestSource.count, and records must be in manifest order, as validate and validateAgainst
 * check.
 */
data class EmojiSearchIndexV2(
    val schemaVersion: Int,
    val generator: String,
    val normalizationVersion: Int,
    val rankingVersion: Int,
    val normalization: NormalizationContract,
    val ranking: RankingContract,
    val manifestSource: ManifestSource,
    val cldrTtsSources: List<HashedSource>,
    val unicodeLicenseSource: UnicodeLicenseSource,
    val pinyinSource: PinyinSource,
    val pinyinOverrideSource: VersionedSource,
    val inlineTriggerSource: VersionedSource,
    val count: Int,
    val records: List<Record>,
    val inlineTriggers: List<InlineTrigger>,
) {
    /**
     * validate checks only scalarSemantics of these three values.
     */
    data class NormalizationContract(
        val text: String,
        val pinyin: String,
        val scalarSemantics: ScalarSemanticsContract,
    )

    /**
     * Each field is a label string that validate compares as a whole, so any differing label in
     * the JSON rejects the index.
     */
    data class ScalarSemanticsContract(
        val comparisonUnit: String,
        val equality: String,
        val prefix: String,
        val substring: String,
        val lexicographicOrder: String,
    )

    /**
     * minimumInitialsQueryLength is the one value here that search reads, in bestPanelMatch.
     * validate pins it to 2 and also fixes tiers, fieldPriority and tieBreak.
     */
    data class RankingContract(
        val tiers: Tiers,
        val fieldPriority: FieldPriority,
        val minimumInitialsQueryLength: Int,
        val tieBreak: List<String>,
        val inlinePolicy: String,
    )

    /**
     * panelMatches ranks by EmojiSearchMatchTierV2.rank, not by these numbers. validate only
     * accepts exact = 3, prefix = 2, substring = 1.
     */
    data class Tiers(val exact: Int, val prefix: Int, val substring: Int)

    /**
     * Panel ordering uses EmojiSearchMatchFieldV2.panelPriority rather than these numbers.
     * validate only accepts alias = 3, pinyinFull = 2, pinyinInitials = 1.
     */
    data class FieldPriority(
        val alias: Int,
        val pinyinFull: Int,
        val pinyinInitials: Int,
    )

    /**
     * validateAgainst compares schemaVersion, emojiVersion, cldrVersion and count with the loaded
     * EmojiManifest. validate requires schemaVersion 1, count equal to the index count, and a
     * sha256 that passes validateSha256.
     */
    data class ManifestSource(
        val file: String,
        val schemaVersion: Int,
        val emojiVersion: String,
        val cldrVersion: String,
        val count: Int,
        val sha256: String,
    )

    /**
     * Used for cldrTtsSources, whose file names must equal EXPECTED_CLDR_TTS_FILES in the same
     * order.
     */
    data class HashedSource(
        val file: String,
        val sha256: String,
    )

    /**
     * role must follow the fixed order checked in validate, license must be one of the parent
     * PinyinSource.licenses, and file must be non-empty.
     */
    data class LegalNotice(
        val role: String,
        val license: String,
        val file: String,
        val sha256: String,
    )

    /**
     * validate requires licenses to be exactly Apache-2.0 then CC-BY-4.0 in that order, and it
     * checks both sha256 and metadataSha256.
     */
    data class PinyinSource(
        val file: String,
        val sha256: String,
        val metadataFile: String,
        val metadataSha256: String,
        val recipe: String,
        val ref: String,
        val licenses: List<String>,
        val legalNotices: List<LegalNotice>,
        val selectionPolicy: String,
    )

    /**
     * validate pins file, licenseName and sourceHeaderSpdx to single accepted strings, so any
     * change to the notice needs a matching change there.
     */
    data class UnicodeLicenseSource(
        val file: String,
        val sha256: String,
        val licenseName: String,
        val sourceHeaderSpdx: String,
    )

    /**
     * Shared by pinyinOverrideSource and inlineTriggerSource; validate accepts only schemaVersion
     * 1 for both.
     */
    data class VersionedSource(
        val file: String,
        val schemaVersion: Int,
        val sha256: String,
    )

    /**
     * One searchable emoji. After validate, order equals its index in records, emojiId is unique
     * by scalar key, aliases.en is non-empty and pinyin rows are strictly sorted. validateAgainst
     * also requires order to match the manifest entry at the same index.
     */
    data class Record(
        val emojiId: String,
        val order: Int,
        val aliases: Aliases,
        val pinyin: List<PinyinAlias>,
    )

    /**
     * Both lists go through validateNormalizedTextList, and zh entries are the only legal values
     * for PinyinAlias.alias.
     */
    data class Aliases(val en: List<String>, val zh: List<String>)

    /**
     * Pinyin reading of one zh alias. syllables must be non-empty, and full and initials must both
     * be derivable from them, as validate checks.
     */
    data class PinyinAlias(
        val alias: String,
        val full: String,
        val initials: String,
        val syllables: List<String>,
    )

    /**
     * emojiIds must be non-empty and unique, and each must name a record. inlineMatches returns
     * them in this list order after filtering by eligibility.
     */
    data class InlineTrigger(
        val triggerId: String,
        val emojiIds: List<String>,
        val values: InlineValues,
    )

    /**
     * At least one of en and zh must be non-empty, and pinyin must be strictly sorted. Each value,
     * and the pinyin form of each en and zh value, belongs to at most one trigger across the whole
     * index.
     */
    data class InlineValues(
        val en: List<String>,
        val zh: List<String>,
        val pinyin: List<String>,
    )

    /**
     * Each eligible record contributes at most its single best match from bestPanelMatch. Results
     * then sort by tier rank descending, field panelPriority descending, manifest order ascending,
     * and emojiId as a last resort. All matches are sorted before take, so the work grows with the
     * number of matching records, not with limit.
     */
    fun panelMatches(query: String, eligibleEmojiIds: Set<String>, limit: Int): List<EmojiSearchIndexMatchV2> {
        if (limit <= 0) return emptyList()
        val textQuery = EmojiSearchNormalizationV2.text(query)
        val pinyinQuery = EmojiSearchNormalizationV2.pinyin(query)
        // Either form alone is enough to search, because bestPanelMatch skips whichever side is
        // empty.
        if (textQuery.isEmpty() && pinyinQuery.isEmpty()) return emptyList()
        return records
            .asSequence()
            .filter { it.emojiId in eligibleEmojiIds }
            .mapNotNull { record -> bestPanelMatch(record, textQuery, pinyinQuery)?.let { match -> PanelRankedMatchV2(match, record.order) } }
            .sortedWith(
                compareByDescending<PanelRankedMatchV2> { it.match.tier.rank }
                    .thenByDescending { it.match.field.panelPriority }
                    .thenBy { it.order }
                    .thenComparator { left, right -> EmojiSearchScalarSemanticsV2.compare(left.match.emojiId, right.match.emojiId) },
            )
            .take(limit)
            .map { it.match }
            .toList()
    }

    /**
     * Inline lookup needs whole-value equality only. Every trigger is tested with
     * inlineMatchField, and when exactly one matches, its emojiIds are returned tagged EXACT with
     * the matched field and the trigger id. If two triggers match, for example one through an en
     * value and another through a pinyin value, nothing is returned.
     */
    fun inlineMatches(query: String, eligibleEmojiIds: Set<String>, limit: Int): List<EmojiSearchIndexMatchV2> {
        if (limit <= 0) return emptyList()
        val textQuery = EmojiSearchNormalizationV2.text(query)
        val pinyinQuery = EmojiSearchNormalizationV2.pinyin(query)
        if (textQuery.isEmpty() && pinyinQuery.isEmpty()) return emptyList()
        val matched = inlineTriggers.mapNotNull { trigger ->
            inlineMatchField(trigger, textQuery, pinyinQuery)?.let { trigger to it }
        }
        // An inline query only fires when it resolves to exactly one trigger.
        if (matched.size != 1) return emptyList()
        // single cannot throw here because the size check above leaves exactly one element.
        val (trigger, field) = matched.single()
        // Eligibility filtering runs before take, so ineligible ids do not use up the limit. If
        // none are eligible, the result is empty even though a trigger matched.
        return trigger.emojiIds
            .asSequence()
            .filter { it in eligibleEmojiIds }
            .take(limit)
            .map { EmojiSearchIndexMatchV2(it, EmojiSearchMatchTierV2.EXACT, field, trigger.triggerId) }
            .toList()
    }

    /**
     * Text values are tried before pinyin values, and en before zh, so a trigger hit both ways
     * reports INLINE_ALIAS. null means no value equals the normalized query.
     */
    private fun inlineMatchField(
        trigger: InlineTrigger,
        textQuery: String,
        pinyinQuery: String,
    ): EmojiSearchMatchFieldV2? {
        // An empty text form is skipped rather than compared, so a query with only a pinyin form
        // can still reach the pinyin values below.
        if (textQuery.isNotEmpty()) {
            if (trigger.values.en.any { EmojiSearchScalarSemanticsV2.equal(it, textQuery) }) {
                return EmojiSearchMatchFieldV2.INLINE_ALIAS
            }
            if (trigger.values.zh.any { EmojiSearchScalarSemanticsV2.equal(it, textQuery) }) {
                return EmojiSearchMatchFieldV2.INLINE_ALIAS
            }
        }
        if (pinyinQuery.isNotEmpty() && trigger.values.pinyin.any { EmojiSearchScalarSemanticsV2.equal(it, pinyinQuery) }) {
            return EmojiSearchMatchFieldV2.INLINE_PINYIN
        }
        return null
    }

    /**
     * Folds every alias and pinyin candidate of one record through considerPanelMatch and returns
     * the strongest, or null when nothing matches. en and zh aliases are scored with textTier as
     * ALIAS. Each pinyin row's full reading is scored with compactTier as PINYIN_FULL, and, for
     * long enough queries, its initials with initialsTier as PINYIN_INITIALS.
     */
    private fun bestPanelMatch(record: Record, textQuery: String, pinyinQuery: String): EmojiSearchIndexMatchV2? {
        var best: EmojiSearchIndexMatchV2? = null
        if (textQuery.isNotEmpty()) {
            record.aliases.en.forEach { best = considerPanelMatch(record, best, textTier(it, textQuery), EmojiSearchMatchFieldV2.ALIAS) }
            record.aliases.zh.forEach { best = considerPanelMatch(record, best, textTier(it, textQuery), EmojiSearchMatchFieldV2.ALIAS) }
        }
        if (pinyinQuery.isNotEmpty()) {
            record.pinyin.forEach { alias ->
                best = considerPanelMatch(record, best, compactTier(alias.full, pinyinQuery), EmojiSearchMatchFieldV2.PINYIN_FULL)
                // Initials are consulted only when the pinyin query has at least
                // minimumInitialsQueryLength scalars, which is 2 after validate. A one-scalar
                // pinyin query checks only full readings, while a two-scalar one also checks
                // initials. The count is recomputed for each row although it depends only on the
                // query.
                if (EmojiSearchScalarSemanticsV2.scalars(pinyinQuery).size >= ranking.minimumInitialsQueryLength) {
                    best = considerPanelMatch(record, best, initialsTier(alias.initials, pinyinQuery), EmojiSearchMatchFieldV2.PINYIN_INITIALS)
                }
            }
        }
        return best
    }

    /**
     * A candidate replaces the current best only on a strictly higher tier rank, or on the same
     * tier with a strictly higher field panelPriority. A lower tier never wins, whatever its
     * field. On a full tie the earlier candidate stays, so the first matching en alias beats a
     * later equal one.
     */
    private fun considerPanelMatch(
        record: Record,
        current: EmojiSearchIndexMatchV2?,
        tier: EmojiSearchMatchTierV2?,
        field: EmojiSearchMatchFieldV2,
    ): EmojiSearchIndexMatchV2? {
        // A null tier means this candidate did not match, so the current best carries over
        // unchanged.
        if (tier == null) return current
        val candidate = EmojiSearchIndexMatchV2(record.emojiId, tier, field)
        if (current == null) return candidate
        return if (
            tier.rank > current.tier.rank ||
            (tier == current.tier && field.panelPriority > current.field.panelPriority)
        ) {
            candidate
        } else {
            current
        }
    }

    /**
     * Checks strongest first and stops at the first hit. The whole value or any token equal to the
     * query gives EXACT; the whole value or any token starting with it gives PREFIX; the query
     * inside the whole value gives SUBSTRING. So a query equal to one token of a longer alias
     * ranks EXACT. Substring is tested only against the whole value.
     */
    private fun textTier(value: String, query: String): EmojiSearchMatchTierV2? {
        val scalars = EmojiSearchScalarSemanticsV2.scalars(value)
        val queryScalars = EmojiSearchScalarSemanticsV2.scalars(query)
        val tokens = EmojiSearchScalarSemanticsV2.tokens(value)
        return when {
            EmojiSearchScalarSemanticsV2.equal(scalars, queryScalars) -> EmojiSearchMatchTierV2.EXACT
            tokens.any { EmojiSearchScalarSemanticsV2.equal(it, queryScalars) } -> EmojiSearchMatchTierV2.EXACT
            EmojiSearchScalarSemanticsV2.hasPrefix(scalars, queryScalars) -> EmojiSearchMatchTierV2.PREFIX
            tokens.any { EmojiSearchScalarSemanticsV2.hasPrefix(it, queryScalars) } -> EmojiSearchMatchTierV2.PREFIX
            EmojiSearchScalarSemanticsV2.contains(scalars, queryScalars) -> EmojiSearchMatchTierV2.SUBSTRING
            else -> null
        }
    }

    /**
     * Used for full pinyin readings, which are not split into tokens: equal, prefix or substring
     * of the whole reading.
     */
    private fun compactTier(value: String, query: String): EmojiSearchMatchTierV2? = when {
        EmojiSearchScalarSemanticsV2.equal(value, query) -> EmojiSearchMatchTierV2.EXACT
        EmojiSearchScalarSemanticsV2.hasPrefix(value, query) -> EmojiSearchMatchTierV2.PREFIX
        EmojiSearchScalarSemanticsV2.contains(value, query) -> EmojiSearchMatchTierV2.SUBSTRING
        else -> null
    }

    /**
     * Initials get no SUBSTRING tier, so the query must match from the first initial. A query
     * found only in the middle of the initials gives null.
     */
    private fun initialsTier(value: String, query: String): EmojiSearchMatchTierV2? = when {
        EmojiSearchScalarSemanticsV2.equal(value, query) -> EmojiSearchMatchTierV2.EXACT
        EmojiSearchScalarSemanticsV2.hasPrefix(value, query) -> EmojiSearchMatchTierV2.PREFIX
        else -> null
    }

    /**
     * Checks that this index matches the given manifest and returns this, so it chains after
     * fromJson. Versions must match, and manifest.count must equal both its own emoji list size
     * and this index's count. Each record is then paired by position with a manifest entry: ids
     * must be scalar-equal, and the entry's order must equal both the record's order and the
     * position.
     */
    fun validateAgainst(manifest: EmojiManifest): EmojiSearchIndexV2 {
        require(manifest.schemaVersion == manifestSource.schemaVersion) { "emoji search index manifest schemaVersion drift" }
        require(manifest.emojiVersion == manifestSource.emojiVersion) { "emoji search index emojiVersion drift" }
        require(manifest.cldrVersion == manifestSource.cldrVersion) { "emoji search index cldrVersion drift" }
        require(manifest.count == manifest.emoji.size && manifest.count == count) { "emoji search index manifest count drift" }
        // zip stops at the shorter list. The count check above, together with validate's count ==
        // records.size, makes both lists the same length.
        records.zip(manifest.emoji).forEachIndexed { index, (record, entry) ->
            require(
                EmojiSearchScalarSemanticsV2.equal(record.emojiId, entry.id) &&
                    record.order == entry.order &&
                    entry.order == index,
            ) { "emoji search index manifest join drift at record $index" }
        }
        return this
    }

    /**
     * Runs from fromJson right after decoding and stops at the first broken rule through require.
     * It first pins versions, generator, contracts and source metadata, then checks each record,
     * then each inline trigger. Records must come first because the trigger loop looks up emoji
     * ids in recordIds, which the record loop fills.
     */
    private fun validate() {
        require(schemaVersion == SCHEMA_VERSION) { "unsupported emoji search schemaVersion: $schemaVersion" }
        require(generator == "generate_search_index.py") { "unexpected emoji search generator: $generator" }
        require(normalizationVersion == NORMALIZATION_VERSION) {
            "unsupported emoji search normalizationVersion: $normalizationVersion"
        }
        require(rankingVersion == RANKING_VERSION) { "unsupported emoji search rankingVersion: $rankingVersion" }
        // Data classes compare by value, so every label must match exactly.
        require(normalization.scalarSemantics == ScalarSemanticsContract(
            comparisonUnit = "unicodeScalar",
            equality = "exactScalarSequence",
            prefix = "exactScalarPrefix",
            substring = "exactContiguousScalarSubsequence",
            lexicographicOrder = "scalarValueAscendingThenShorterPrefix",
        )) { "unsupported emoji search scalar semantics" }
        require(ranking.tiers == Tiers(exact = 3, prefix = 2, substring = 1)) {
            "unsupported emoji search ranking tiers"
        }
        require(ranking.fieldPriority == FieldPriority(alias = 3, pinyinFull = 2, pinyinInitials = 1)) {
            "unsupported emoji search field priority"
        }
        require(ranking.minimumInitialsQueryLength == 2) {
            "unsupported emoji search initials query length"
        }
        require(
            ranking.tieBreak == listOf(
                "tierDescending",
                "fieldPriorityDescending",
                "manifestOrderAscending",
                "emojiIdAscending",
            ),
        ) { "unsupported emoji search tie-break" }
        // count, records.size and manifestSource.count must all agree.
        require(count == records.size) { "emoji search count does not match records" }
        require(manifestSource.count == count) { "manifest source count does not match records" }
        require(manifestSource.schemaVersion == 1) {
            "unsupported source manifest schema"
        }
        require(pinyinOverrideSource.schemaVersion == 1) {
            "unsupported pinyin override schema"
        }
        require(inlineTriggerSource.schemaVersion == 1) {
            "unsupported inline trigger schema"
        }
        // The second argument names the checked field for the failure message.
        validateSha256(manifestSource.sha256, "manifestSource.sha256")
        // Compared as a list, so both the file names and their order must match
        // EXPECTED_CLDR_TTS_FILES.
        require(cldrTtsSources.map { it.file } == EXPECTED_CLDR_TTS_FILES) {
            "cldrTtsSources must contain the four pinned CLDR annotation files in order"
        }
        cldrTtsSources.forEachIndexed { index, source ->
            validateSha256(source.sha256, "cldrTtsSources[$index].sha256")
        }
        require(unicodeLicenseSource.file == "shared/emoji/sources/UNICODE-CLDR-LICENSE.txt") {
            "unexpected Unicode/CLDR license notice"
        }
        require(unicodeLicenseSource.licenseName == "Unicode License V3") {
            "unexpected Unicode/CLDR license name"
        }
        require(unicodeLicenseSource.sourceHeaderSpdx == "Unicode-DFS-2016") {
            "unexpected Unicode/CLDR source-header SPDX"
        }
        validateSha256(unicodeLicenseSource.sha256, "unicodeLicenseSource.sha256")
        validateSha256(pinyinSource.sha256, "pinyinSource.sha256")
        validateSha256(pinyinSource.metadataSha256, "pinyinSource.metadataSha256")
        require(pinyinSource.licenses == listOf("Apache-2.0", "CC-BY-4.0")) {
            "unexpected pinyin source licenses"
        }
        // Roles are compared as an ordered list, so notices must appear in exactly this order with
        // no extras.
        require(pinyinSource.legalNotices.map { it.role } == listOf(
            "degradationPatchAuthors",
            "degradationPatchLicense",
            "wanxiangDictionary",
        )) { "unexpected pinyin source legal-notice roles" }
        // Each notice's license must be one of the licenses checked just above.
        pinyinSource.legalNotices.forEachIndexed { index, notice ->
            require(notice.file.isNotEmpty() && notice.license in pinyinSource.licenses) {
                "pinyinSource.legalNotices[$index] is invalid"
            }
            validateSha256(notice.sha256, "pinyinSource.legalNotices[$index].sha256")
        }
        validateSha256(pinyinOverrideSource.sha256, "pinyinOverrideSource.sha256")
        validateSha256(inlineTriggerSource.sha256, "inlineTriggerSource.sha256")

        // Ids are compared by their scalar key, a list of ints, so two strings with the same key
        // count as duplicates.
        val recordIds = mutableSetOf<List<Int>>()
        records.forEachIndexed { index, record ->
            require(record.order == index) { "${record.emojiId}: order must be contiguous" }
            validateEmojiId(record.emojiId, "records[$index].emojiId")
            // add returns false on a repeated key, which fails the require.
            require(recordIds.add(EmojiSearchScalarSemanticsV2.key(record.emojiId))) {
                "duplicate emojiId: ${record.emojiId}"
            }
            validateNormalizedTextList(record.aliases.en, "${record.emojiId}.aliases.en")
            validateNormalizedTextList(record.aliases.zh, "${record.emojiId}.aliases.zh")
            require(record.aliases.en.isNotEmpty()) { "${record.emojiId}: English aliases must not be empty" }
            // zh aliases as scalar keys, so each pinyin row can be tied back to a zh alias.
            val zhLookup = record.aliases.zh.mapTo(mutableSetOf()) { EmojiSearchScalarSemanticsV2.key(it) }
            val pinyinLookup = mutableSetOf<List<Int>>()
            record.pinyin.forEach { pinyin ->
                val lookup = EmojiSearchScalarSemanticsV2.key(pinyin.alias)
                require(lookup in zhLookup) { "${record.emojiId}: pinyin alias is not a zh alias" }
                // At most one pinyin row is allowed per zh alias.
                require(pinyinLookup.add(lookup)) { "${record.emojiId}: duplicate pinyin alias ${pinyin.alias}" }
                validateCompactPinyin(pinyin.full, "${record.emojiId}.pinyin.full")
                validateCompactPinyin(pinyin.initials, "${record.emojiId}.pinyin.initials")
                require(pinyin.syllables.isNotEmpty()) { "${record.emojiId}: pinyin syllables must not be empty" }
                pinyin.syllables.forEach { validateCompactPinyin(it, "${record.emojiId}.pinyin.syllable") }
                require(EmojiSearchScalarSemanticsV2.equal(pinyin.full, pinyin.syllables.joinToString(""))) {
                    "${record.emojiId}: pinyin full does not equal syllables"
                }
                // Initials take the first Char of each syllable. For example, syllables ai and xin
                // require full aixin and initials ax.
                require(EmojiSearchScalarSemanticsV2.equal(
                    pinyin.initials,
                    pinyin.syllables.joinToString("") { it.first().toString() },
                )) { "${record.emojiId}: pinyin initials do not equal syllables" }
            }
            // Scalar order by full, then initials, then alias, then syllables.
            val pinyinOrder = Comparator<PinyinAlias> { left, right ->
                EmojiSearchScalarSemanticsV2.compare(left.full, right.full).takeIf { it != 0 }
                    ?: EmojiSearchScalarSemanticsV2.compare(left.initials, right.initials).takeIf { it != 0 }
                    ?: EmojiSearchScalarSemanticsV2.compare(left.alias, right.alias).takeIf { it != 0 }
                    ?: EmojiSearchScalarSemanticsV2.compare(left.syllables, right.syllables)
            }
            // Every adjacent pair must compare strictly less, which rejects both misordered rows
            // and rows equal in all four keys. Empty and single-row lists pass.
            require(record.pinyin.zipWithNext().all { (left, right) -> pinyinOrder.compare(left, right) < 0 }) {
                "${record.emojiId}: pinyin rows must be sorted and unique"
            }
        }

        val triggerIds = mutableSetOf<List<Int>>()
        // Both maps record which trigger owns each value key. putIfAbsent returns the earlier
        // owner, and a different owner is a collision, while the same trigger repeating a value is
        // allowed.
        val textTriggerValues = mutableMapOf<List<Int>, String>()
        val pinyinTriggerValues = mutableMapOf<List<Int>, String>()
        inlineTriggers.forEach { trigger ->
            require(TRIGGER_ID.matches(trigger.triggerId)) { "invalid inline triggerId: ${trigger.triggerId}" }
            require(triggerIds.add(EmojiSearchScalarSemanticsV2.key(trigger.triggerId))) {
                "duplicate inline triggerId: ${trigger.triggerId}"
            }
            require(trigger.emojiIds.isNotEmpty()) { "${trigger.triggerId}: emojiIds must not be empty" }
            val emojiIdLookups = trigger.emojiIds.map { EmojiSearchScalarSemanticsV2.key(it) }
            // Uniqueness is by scalar key, so ids that differ only in ways key ignores still
            // collide.
            require(emojiIdLookups.distinct().size == emojiIdLookups.size) {
                "${trigger.triggerId}: emojiIds must be unique"
            }
            // Each emoji id must already be a validated record id, so recordIds must be complete
            // before this loop.
            trigger.emojiIds.zip(emojiIdLookups).forEach { (emojiId, lookup) ->
                require(lookup in recordIds) { "${trigger.triggerId}: unknown emojiId $emojiId" }
            }
            validateNormalizedTextList(trigger.values.en, "${trigger.triggerId}.values.en")
            validateNormalizedTextList(trigger.values.zh, "${trigger.triggerId}.values.zh")
            require(trigger.values.en.isNotEmpty() || trigger.values.zh.isNotEmpty()) {
                "${trigger.triggerId}: at least one human trigger is required"
            }
            (trigger.values.en + trigger.values.zh).forEach { value ->
                val lookup = EmojiSearchScalarSemanticsV2.key(value)
                textTriggerValues.putIfAbsent(lookup, trigger.triggerId)?.let { existing ->
                    require(EmojiSearchScalarSemanticsV2.equal(existing, trigger.triggerId)) {
                        "inline text trigger collision: $value"
                    }
                }
                // The pinyin form of each text value is also claimed in pinyinTriggerValues. A
                // text value whose pinyin form equals another trigger's pinyin value therefore
                // fails as a compact collision. An empty pinyin form is not claimed.
                val compact = EmojiSearchNormalizationV2.pinyin(value)
                if (compact.isNotEmpty()) {
                    pinyinTriggerValues.putIfAbsent(EmojiSearchScalarSemanticsV2.key(compact), trigger.triggerId)?.let { existing ->
                        require(EmojiSearchScalarSemanticsV2.equal(existing, trigger.triggerId)) {
                            "inline compact trigger collision: $compact"
                        }
                    }
                }
            }
            trigger.values.pinyin.forEach { validateCompactPinyin(it, "${trigger.triggerId}.values.pinyin") }
            // Strict sorting also rejects duplicates within one trigger's pinyin list.
            require(EmojiSearchScalarSemanticsV2.isStrictlySorted(trigger.values.pinyin)) {
                "${trigger.triggerId}: pinyin values must be sorted and unique"
            }
            trigger.values.pinyin.forEach { value ->
                val lookup = EmojiSearchScalarSemanticsV2.key(value)
                pinyinTriggerValues.putIfAbsent(lookup, trigger.triggerId)?.let { existing ->
                    require(EmojiSearchScalarSemanticsV2.equal(existing, trigger.triggerId)) {
                        "inline compact trigger collision: $value"
                    }
                }
            }
        }
        // Checked after the loop over all triggers; strict order also rejects equal neighbours.
        require(EmojiSearchScalarSemanticsV2.isStrictlySorted(inlineTriggers.map { it.triggerId })) {
            "inline triggerIds must be sorted"
        }
    }

    companion object {
        /**
         * validate accepts only these exact versions, and a JSON with any other value fails.
         */
        const val SCHEMA_VERSION = 2
        const val NORMALIZATION_VERSION = 1
        const val RANKING_VERSION = 1
        /**
         * Passed to requireKeys for the root object; each entry corresponds to one constructor
         * field.
         */
        private val topLevelKeys = setOf(
            "schemaVersion",
            "generator",
            "normalizationVersion",
            "rankingVersion",
            "normalization",
            "ranking",
            "manifestSource",
            "cldrTtsSources",
            "unicodeLicenseSource",
            "pinyinSource",
            "pinyinOverrideSource",
            "inlineTriggerSource",
            "count",
            "records",
            "inlineTriggers",
        )

        /**
         * Parses raw with agentJson, checks object keys against fixed sets, reads every field
         * through the required helpers, and runs validate on the result before returning it. It
         * does not check against a manifest; the two-argument overload adds that.
         */
        internal fun fromJson(raw: String): EmojiSearchIndexV2 {
            val root = agentJson.parseToJsonElement(raw).requiredObject("root")
            root.requireKeys(topLevelKeys, "root")
            // Nested objects are key-checked here with withKeys before any of their fields are
            // read into the index below.
            val normalization = root.requiredObject("normalization").withKeys(setOf("text", "pinyin", "scalarSemantics"), "normalization")
            val scalarSemantics = normalization.requiredObject("scalarSemantics").withKeys(
                setOf("comparisonUnit", "equality", "prefix", "substring", "lexicographicOrder"),
                "normalization.scalarSemantics",
            )
            val ranking = root.requiredObject("ranking").withKeys(setOf("tiers", "fieldPriority", "minimumInitialsQueryLength", "tieBreak", "inlinePolicy"), "ranking")
            val tiers = ranking.requiredObject("tiers").withKeys(setOf("exact", "prefix", "substring"), "ranking.tiers")
            val fieldPriority = ranking.requiredObject("fieldPriority").withKeys(setOf("alias", "pinyinFull", "pinyinInitials"), "ranking.fieldPriority")
            val manifestSource = root.requiredObject("manifestSource").withKeys(setOf("file", "schemaVersion", "emojiVersion", "cldrVersion", "count", "sha256"), "manifestSource")
            val pinyinSource = root.requiredObject("pinyinSource").withKeys(setOf("file", "sha256", "metadataFile", "metadataSha256", "recipe", "ref", "licenses", "legalNotices", "selectionPolicy"), "pinyinSource")
            val unicodeLicenseSource = root.requiredObject("unicodeLicenseSource").withKeys(
                setOf("file", "sha256", "licenseName", "sourceHeaderSpdx"),
                "unicodeLicenseSource",
            )
            return EmojiSearchIndexV2(
                schemaVersion = root.requiredInt("schemaVersion"),
                generator = root.requiredString("generator"),
                normalizationVersion = root.requiredInt("normalizationVersion"),
                rankingVersion = root.requiredInt("rankingVersion"),
                normalization = NormalizationContract(
                    text = normalization.requiredString("text"),
                    pinyin = normalization.requiredString("pinyin"),
                    scalarSemantics = ScalarSemanticsContract(
                        comparisonUnit = scalarSemantics.requiredString("comparisonUnit"),
                        equality = scalarSemantics.requiredString("equality"),
                        prefix = scalarSemantics.requiredString("prefix"),
                        substring = scalarSemantics.requiredString("substring"),
                        lexicographicOrder = scalarSemantics.requiredString("lexicographicOrder"),
                    ),
                ),
                ranking = RankingContract(
                    tiers = Tiers(
                        exact = tiers.requiredInt("exact"),
                        prefix = tiers.requiredInt("prefix"),
                        substring = tiers.requiredInt("substring"),
                    ),
                    fieldPriority = FieldPriority(
                        alias = fieldPriority.requiredInt("alias"),
                        pinyinFull = fieldPriority.requiredInt("pinyinFull"),
                        pinyinInitials = fieldPriority.requiredInt("pinyinInitials"),
                    ),
                    minimumInitialsQueryLength = ranking.requiredInt("minimumInitialsQueryLength"),
                    tieBreak = ranking.requiredStringList("tieBreak"),
                    inlinePolicy = ranking.requiredString("inlinePolicy"),
                ),
                manifestSource = ManifestSource(
                    file = manifestSource.requiredString("file"),
                    schemaVersion = manifestSource.requiredInt("schemaVersion"),
                    emojiVersion = manifestSource.requiredString("emojiVersion"),
                    cldrVersion = manifestSource.requiredString("cldrVersion"),
                    count = manifestSource.requiredInt("count"),
                    sha256 = manifestSource.requiredString("sha256"),
                ),
                cldrTtsSources = root.requiredArray("cldrTtsSources").mapIndexed { index, value ->
                    val source = value.requiredObject("cldrTtsSources[$index]").withKeys(setOf("file", "sha256"), "cldrTtsSources[$index]")
                    HashedSource(source.requiredString("file"), source.requiredString("sha256"))
                },
                unicodeLicenseSource = UnicodeLicenseSource(
                    file = unicodeLicenseSource.requiredString("file"),
                    sha256 = unicodeLicenseSource.requiredString("sha256"),
                    licenseName = unicodeLicenseSource.requiredString("licenseName"),
                    sourceHeaderSpdx = unicodeLicenseSource.requiredString("sourceHeaderSpdx"),
                ),
                pinyinSource = PinyinSource(
                    file = pinyinSource.requiredString("file"),
                    sha256 = pinyinSource.requiredString("sha256"),
                    metadataFile = pinyinSource.requiredString("metadataFile"),
                    metadataSha256 = pinyinSource.requiredString("metadataSha256"),
                    recipe = pinyinSource.requiredString("recipe"),
                    ref = pinyinSource.requiredString("ref"),
                    licenses = pinyinSource.requiredStringList("licenses"),
                    legalNotices = pinyinSource.requiredArray("legalNotices").mapIndexed { index, value ->
                        val notice = value.requiredObject("pinyinSource.legalNotices[$index]").withKeys(setOf("role", "license", "file", "sha256"), "pinyinSource.legalNotices[$index]")
                        LegalNotice(
                            role = notice.requiredString("role"),
                            license = notice.requiredString("license"),
                            file = notice.requiredString("file"),
                            sha256 = notice.requiredString("sha256"),
                        )
                    },
                    selectionPolicy = pinyinSource.requiredString("selectionPolicy"),
                ),
                pinyinOverrideSource = root.requiredVersionedSource("pinyinOverrideSource"),
                inlineTriggerSource = root.requiredVersionedSource("inlineTriggerSource"),
                count = root.requiredInt("count"),
                records = root.requiredArray("records").mapIndexed { index, value ->
                    value.decodeRecord("records[$index]")
                },
                inlineTriggers = root.requiredArray("inlineTriggers").mapIndexed { index, value ->
                    value.decodeInlineTrigger("inlineTriggers[$index]")
                },
            ).also { it.validate() }
        }

        /**
         * Decodes, validates and then checks against the manifest in that order, so the manifest
         * checks always see an index that passed validate.
         */
        fun fromJson(raw: String, manifest: EmojiManifest): EmojiSearchIndexV2 = fromJson(raw).validateAgainst(manifest)
    }
}
