/*
 * Describes a tag group by id, display name, sort rank and an optional deletedAt value.
 */
package ai.prileno.keyboard.app

data class PhraseLibraryTagGroup(
    val id: String,
    val displayName: String,
    val sortRank: String = "",
    val deletedAt: String? = null,
)
