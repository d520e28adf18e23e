/*
 * Writes the view it receives into a shared reference, so each later call overwrites the earlier
 * view.
 */
package ai.prileno.keyboard.app

import android.view.View
import kotlin.jvm.internal.Ref

@Suppress("UNUSED_PARAMETER")
internal class MainActivityCopySpotlightTargetCapture(
    private val copySpotlightTarget: Ref.ObjectRef<View?>,
) : (View) -> Unit {
    override fun invoke(target: View) {
        copySpotlightTarget.element = target
    }
}
