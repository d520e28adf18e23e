/*
 * Builds a read-only emoji catalog from an optional manifest. Entries that the manifest's
 * visibleEmoji returns for a version cap and region are indexed by group and by ID once, at
 * construction. sections puts recently used entries first, then one section per manifest category.
 * searchSections wraps search matches in a single section. A null manifest gives an empty catalog
 * with no search context.
 */
package ai.prileno.keyboard.core.emoji

/**
 * In-memory emoji catalog built from a manifest, indexed by category and by ID.
 */
class EmojiCatalog private constructor(
    manifest: EmojiManifest?,
    maxVersion: EmojiVersion,
    region: String?,
) {
    val categories: List<String> = manifest?.categories ?: emptyList()
    /**
     * A null manifest makes the safe call yield null, which orEmpty turns into an empty list.
     */
    val visible: List<EmojiEntry> = manifest?.visibleEmoji(maxVersion, region).orEmpty()
    /**
     * groupBy keeps the visible order within each group. Groups not named in categories never
     * reach sections.
     */
    private val byCategory = visible.groupBy(EmojiEntry::group)
    /**
     * If IDs repeat, the later entry wins.
     */
    private val byId = visible.associateBy(EmojiEntry::id)
    /**
     * Search gets only the IDs of visible entries, not the whole manifest's set.
     */
    val searchContext: EmojiCatalogSearchContext? =
        manifest?.let { EmojiCatalogSearchContext(it, visible.map(EmojiEntry::id).toSet()) }

    val isEmpty: Boolean
        get() = visible.isEmpty()

    fun entry(id: String): EmojiEntry? = byId[id]

    fun sections(recents: List<String>): List<EmojiCatalogSection> {
        val sections = mutableListOf<EmojiCatalogSection>()
        // Unknown or hidden recent IDs are dropped. Order and duplicates are kept, so
        // ["a","x","a"] with x unknown yields [a, a].
        val recentEntries = recents.mapNotNull(byId::get)
        if (recentEntries.isNotEmpty()) {
            sections += EmojiCatalogSection(
                id = RECENT_SECTION_ID,
                title = RECENT_TITLE,
                entries = recentEntries,
            )
        }
        // Sections follow the manifest's category order, and categories without visible entries
        // are skipped.
        for (category in categories) {
            val entries = byCategory[category].orEmpty()
            if (entries.isEmpty()) continue
            sections += EmojiCatalogSection(
                id = category,
                title = titleFor(category),
                entries = entries,
            )
        }
        return sections
    }

    fun searchSections(matches: List<EmojiSearchIndexMatchV2>): List<EmojiCatalogSection> {
        // Match order is kept, and unresolved IDs are dropped, so no section is returned if none
        // resolve.
        val entries = matches.mapNotNull { match -> byId[match.emojiId] }
        if (entries.isEmpty()) return emptyList()
        return listOf(
            EmojiCatalogSection(
                id = SEARCH_SECTION_ID,
                title = SEARCH_TITLE,
                entries = entries,
            ),
        )
    }

    companion object {
        /**
         * Default version cap for the bundled catalog.
         */
        val BUNDLED_EMOJI_VERSION: EmojiVersion = EmojiVersion(15, 1)

        const val BUILD_REGION: String = "CN"

        /**
         * The constructor is private, so this is the only way to build a catalog.
         */
        fun make(
            manifest: EmojiManifest?,
            maxVersion: EmojiVersion = BUNDLED_EMOJI_VERSION,
            region: String? = BUILD_REGION,
        ): EmojiCatalog = EmojiCatalog(manifest, maxVersion, region)

        const val RECENT_SECTION_ID = "recent"
        const val RECENT_TITLE = "\u6700\u8fd1\u4f7f\u7528"

        const val SEARCH_SECTION_ID = "search"
        const val SEARCH_TITLE = "\u641c\u7d22\u7ed3\u679c"

        /**
         * A category without a mapped title is shown by its raw ID.
         */
        private fun titleFor(category: String): String = when (category) {
            "smileys_people" -> "\u8868\u60c5\u4e0e\u4eba\u7269"
            "animals_nature" -> "\u52a8\u7269\u4e0e\u81ea\u7136"
            "food_drink" -> "\u98df\u7269\u4e0e\u996e\u6599"
            "activities" -> "\u6d3b\u52a8"
            "travel_places" -> "\u65c5\u884c\u4e0e\u5730\u70b9"
            "objects" -> "\u7269\u54c1"
            "symbols" -> "\u7b26\u53f7"
            "flags" -> "\u65d7\u5e1c"
            else -> category
        }
    }
}
