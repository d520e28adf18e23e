/*
 * The three results that KeyboardReturnActionPlan.action chooses between; each one is reachable
 * there.
 */
package ai.prileno.keyboard.app

internal enum class KeyboardReturnAction {
    CommitComposition,
    PerformEditorAction,
    InsertLineBreak,
}
