/*
 * Holds one phrase with its text, tag ids, sort rank and optional deletedAt.
 */
package ai.prileno.keyboard.app

data class PhraseLibraryItem(
    val id: String,
    val text: String,
    val tagIds: List<String> = emptyList(),
    val sortRank: String = "",
    val deletedAt: String? = null,
)
