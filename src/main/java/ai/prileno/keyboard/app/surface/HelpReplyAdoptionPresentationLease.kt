package ai.prileno.keyboard.app.surface

/**
 * A marker for the leases the adoption runtime hands out; only it creates them.
 */
interface HelpReplyAdoptionPresentationLease
