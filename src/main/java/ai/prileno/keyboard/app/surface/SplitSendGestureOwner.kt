/*
 * Identity token for one split-send gesture; owners are compared only by reference.
 */
package ai.prileno.keyboard.app.surface

internal class SplitSendGestureOwner
