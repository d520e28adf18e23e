/*
 * Reports, on each call, whether the activity's app update operation is currently in flight.
 */
package ai.prileno.keyboard.app

@Suppress("UNUSED_PARAMETER")
internal class MainActivityAppUpdateInFlightCheck(
    private val activity: MainActivity,
) : () -> Boolean {
    override fun invoke(): Boolean = activity.appUpdateOperationInFlight
}
