/*
 * Enumerates the actions that a settings item can be tied to.
 */
package ai.prileno.keyboard.app

enum class AndroidSettingsAction {
    TemplateLayout,
    PhraseLibrary,
    Feedback,
    RestartOnboarding,
    Terms,
    Privacy,
    DeleteAccount
}
