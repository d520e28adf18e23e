/*
 * Lists how a help reply result is presented; CommitToHost is the only option.
 */
package ai.prileno.keyboard.app

enum class HelpReplyResultPresentation {
    CommitToHost,
}
