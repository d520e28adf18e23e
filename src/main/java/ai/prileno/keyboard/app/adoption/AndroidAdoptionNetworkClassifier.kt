/*
 * Reads the device's current connectivity for the drain: each classify call freezes a fresh
 * capability frame and lets the shared delivery policy decide, with no state kept between calls.
 */
package ai.prileno.keyboard.app.adoption

import android.content.Context
import android.net.ConnectivityManager

/**
 * Classifies one frozen capability frame of ConnectivityManager's network.
 */
class AndroidAdoptionNetworkClassifier internal constructor(
    private val frameSource: AndroidAdoptionNetworkFrameSource,
) : AdoptionDrainNetworkClassifier {
    constructor(context: Context) : this(
        ConnectivityManagerNetworkFrameSource(
            context.applicationContext.getSystemService(ConnectivityManager::class.java),
        ),
    )

    override fun classify(): AdoptionNetworkEvidence =
        AdoptionDrainDeliveryPolicy.classify(frameSource.freeze())
}
