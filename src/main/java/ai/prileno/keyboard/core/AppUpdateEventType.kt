/*
 * Lists the kinds of app-update events; each carries the snake_case wireValue that
 * AppUpdateEventRequest writes to JSON.
 */
package ai.prileno.keyboard.core

enum class AppUpdateEventType(val wireValue: String) {
    PromptShown("prompt_shown"),
    Dismissed("dismissed"),
    DownloadStarted("download_started"),
    DownloadCompleted("download_completed"),
    VerifyFailed("verify_failed"),
    InstallerOpened("installer_opened"),
    UpdateSucceeded("update_succeeded"),
    Canceled("canceled"),
}
