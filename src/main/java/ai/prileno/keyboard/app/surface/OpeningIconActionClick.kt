/*
 * Wraps a click handler so that it forwards the host context only when the enabled flag, fixed at
 * construction, is true.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.typing.FeatureHostContext

internal class OpeningIconActionClick(
    private val enabled: Boolean,
    private val onClick: (FeatureHostContext) -> Unit,
) : (FeatureHostContext) -> Unit {
    override fun invoke(token: FeatureHostContext) {
        if (enabled) onClick(token)
    }
}
