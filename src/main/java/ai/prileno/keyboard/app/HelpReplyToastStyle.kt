/*
 * Two styles for a help-reply toast: informational or error.
 */
package ai.prileno.keyboard.app

enum class HelpReplyToastStyle { Info, Error }
