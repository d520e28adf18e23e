/*
 * Owner record holding an id, a lane identity and an atomic retired flag that starts false.
 */
package ai.prileno.keyboard.app.adoption

import java.util.concurrent.atomic.AtomicBoolean

internal class AdoptionCaptureOwner internal constructor(
    internal val id: Long,
    internal val laneIdentity: Any,
) {
    internal val retired = AtomicBoolean(false)
}
