/*
 * Defines the custom intent action that requests the app update flow.
 */
package ai.prileno.keyboard.app

internal object AndroidAppUpdateIntents {
    const val ACTION_OPEN_APP_UPDATE = "ai.prileno.keyboard.action.OPEN_APP_UPDATE"
}
