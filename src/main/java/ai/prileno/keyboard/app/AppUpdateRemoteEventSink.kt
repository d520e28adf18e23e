/*
 * A single-method contract for reporting an update event request, with nothing returned.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AppUpdateEventRequest

fun interface AppUpdateRemoteEventSink {
    fun report(request: AppUpdateEventRequest)
}
