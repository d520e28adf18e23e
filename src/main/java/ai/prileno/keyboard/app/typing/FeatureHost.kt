/*
 * Lets typing features capture a context for the expected surface, check it is still current, and
 * submit actions that report a terminal result.
 */
package ai.prileno.keyboard.app.typing

import ai.prileno.keyboard.app.surface.OverlaySurface

internal interface FeatureHost {
    fun capture(expected: OverlaySurface): FeatureHostContext?

    fun isCurrent(context: FeatureHostContext): Boolean

    fun submit(
        context: FeatureHostContext,
        action: HostAction,
        terminal: (CommandResult) -> Unit,
    ): Boolean
}
