package ai.prileno.keyboard.app

import android.view.View

import kotlin.jvm.internal.Ref

/**
 * The mirror of the toggle step: settings slide in, the toggle slides out to the right, and the
 * toggle step runs 1.5 s later.
 */
class OnboardingDemoShowSettingsStep(private val root: View, private val settingsScene: View, private val toggleScene: View, private val activity: MainActivity, private val showToggleScene: Ref.ObjectRef<() -> Unit>) : () -> Unit {
    override fun invoke() {
        // A detached root ends the loop here.
        if (root.isAttachedToWindow) {
            settingsScene.animate().alpha(1f).translationX(0f).setDuration(240L).start()
            toggleScene.animate().alpha(0f).translationX(activity.dp(20).toFloat()).setDuration(220L).start()
            // The next step is read when the delay ends, since it may be assigned after this step is built.
            root.postDelayed({ (showToggleScene.element ?: throw UninitializedPropertyAccessException("lateinit property showToggleScene has not been initialized"))() }, 1_500L)
        }
    }
}
