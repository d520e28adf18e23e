/*
 * Classifies a finished entry gesture; only a tap requests the paywall.
 */
package ai.prileno.keyboard.app

enum class AndroidHomePaywallEntryGestureResult(
    val requestsPaywallPresentation: Boolean,
) {
    Tap(requestsPaywallPresentation = true),
    Drag(requestsPaywallPresentation = false),
}
