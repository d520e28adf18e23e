/*
 * Loads the emoji manifest and v2 search index shipped as app assets under Robolectric and checks
 * that they fit together: the index parses against the catalog's manifest, and searches by Chinese
 * text, an English word and full pinyin each find the expected emoji among the visible ones.
 */
package ai.prileno.keyboard.core.emoji

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShippedEmojiSearchIndexTest {
    private fun asset(name: String) =
        RuntimeEnvironment.getApplication().assets.open(name).bufferedReader().use { it.readText() }

    @Test
    fun shippedIndexJoinsTheManifestAndFindsChineseEnglishAndPinyin() {
        val catalog = EmojiCatalog.make(EmojiManifest.fromJson(asset("emoji-manifest.json")))
        // !! fails the test if the catalog built no search context.
        val context = catalog.searchContext!!
        val index = EmojiSearchIndexV2.fromJson(asset("emoji-search-index-v2.json"), context.manifest)

        val xiao = index.panelMatches("笑", context.visibleEmojiIds, 10)
        assertEquals(EmojiSearchMatchTierV2.EXACT, xiao.first().tier)
        assertTrue(xiao.map { catalog.entry(it.emojiId)!!.seq }.contains("😄"))
        assertTrue(index.panelMatches("smile", context.visibleEmojiIds, 10).any { catalog.entry(it.emojiId)!!.seq == "😊" })
        assertEquals(EmojiSearchMatchFieldV2.PINYIN_FULL, index.panelMatches("xiaolian", context.visibleEmojiIds, 10).first().field)
    }
}
