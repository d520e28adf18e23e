/*
 * One phrase tag, optionally in a group and possibly marked deleted.
 */
package ai.prileno.keyboard.app

data class PhraseLibraryTag(
    val id: String,
    val displayName: String,
    val groupId: String? = null,
    val sortRank: String = "",
    val deletedAt: String? = null,
)
