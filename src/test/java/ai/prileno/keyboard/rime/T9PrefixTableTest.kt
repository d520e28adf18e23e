/*
 * Loads the T9 prefix table shipped in the app's assets and checks the readings lookupSegment
 * gives for digit prefixes of 64426, both from the first digit and from index 2.
 */
package ai.prileno.keyboard.rime

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class T9PrefixTableTest {
    @Test
    fun digitsGiveTheirSyllablesFromTheShippedTable() {
        val text = RuntimeEnvironment.getApplication().assets.open("agent_t9/t9_prefix_table.txt")
            .bufferedReader().use { it.readText() }
        val table = T9PrefixTable.fromText(text)

        val segment = table.lookupSegment("64426")

        assertEquals(listOf("m", "n", "o"), segment.first { it.code == "6" }.readings)
        assertEquals(listOf("mi", "ng", "ni"), segment.first { it.code == "64" }.readings)
        // With start = 2 the codes begin at the third digit, so 426 is one of the prefixes found
        // there.
        assertEquals(listOf("gan", "gao", "han", "hao"), table.lookupSegment("64426", start = 2).first { it.code == "426" }.readings)
    }
}
