package ai.prileno.keyboard.app

import android.view.View

import kotlin.jvm.internal.Ref

/**
 * One half of a looping demo: settings slide out to the left, the toggle slides in, then the
 * settings step runs 1.7 s later.
 */
internal class OnboardingDemoShowToggleStep(private val root: View, private val settingsScene: View, private val activity: MainActivity, private val toggleScene: View, private val showSettingsScene: Ref.ObjectRef<() -> Unit>) : () -> Unit {
    override fun invoke() {
        // Once the root is detached, no further step is posted and the loop stops.
        if (root.isAttachedToWindow) {
            settingsScene.animate().alpha(0f).translationX(-activity.dp(20).toFloat()).setDuration(220L).start()
            toggleScene.animate().alpha(1f).translationX(0f).setDuration(240L).start()
            // The next step is read when the delay ends, since it may be assigned after this step is built.
            root.postDelayed({ (showSettingsScene.element ?: throw UninitializedPropertyAccessException("lateinit property showSettingsScene has not been initialized"))() }, 1_700L)
        }
    }
}
