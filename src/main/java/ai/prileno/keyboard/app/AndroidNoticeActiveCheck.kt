/*
 * Returns true only while the given activity is neither finishing nor destroyed.
 */
package ai.prileno.keyboard.app

internal class AndroidNoticeActiveCheck(private val activity: MainActivity) : () -> Boolean {
    override fun invoke(): Boolean {
        return !activity.isFinishing && !activity.isDestroyed
    }
}
