/*
 * Records the first view it receives into a shared reference when the spotlight is enabled; later
 * views are ignored while one is held, and nothing is stored when it is disabled.
 */
package ai.prileno.keyboard.app.surface

import android.view.View
import kotlin.jvm.internal.Ref

class SpotlightTargetCapture(
    private val showSpotlight: Boolean,
    private val spotlightTarget: Ref.ObjectRef<View?>,
) : (View) -> Unit {

    override fun invoke(target: View) {
        if (showSpotlight && spotlightTarget.element == null) spotlightTarget.element = target
    }
}
