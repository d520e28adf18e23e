/*
 * Display data for one template card: its label, visibility, position, item count and whether it
 * accepts interaction.
 */
package ai.prileno.keyboard.app

data class TemplateCardMetadata(
    val displayName: String,
    val hidden: Boolean,
    val ordinal: Int,
    val itemCount: Int,
    val interactionsEnabled: Boolean,
)
