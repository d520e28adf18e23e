/*
 * Tells whether a reporting call was recorded or metadata was unavailable.
 */
package ai.prileno.keyboard.app.surface

enum class HelpReplyAdoptionSettlement { Recorded, MetadataUnavailable }
