/*
 * Lists the diagnosed WebSocket flows, each paired with its wire name and the route template it
 * reports.
 */
package ai.prileno.keyboard.core

enum class WebSocketDiagnosticFlow(val wireValue: String, val routeTemplate: String) {
    HelpReply("help_reply", "/v1/help-replies"),
    /**
     * The {assetId} placeholder stays unfilled in this template.
     */
    ScreenshotOpening("screenshot_opening", "/v1/screenshot-assets/{assetId}/opening-lines"),
}
