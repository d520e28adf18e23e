/*
 * Thin facade that forwards configuration convergence and Chinese engine lease creation to a
 * native bridge port, which defaults to NativeRimeBridge unless another port is passed in.
 */
package ai.prileno.keyboard.rime

class RimeTextInputEngine(
    private val nativeBridge: RimeNativeBridgePort = NativeRimeBridge(),
) {
    fun convergeConfiguration(command: RimeConfigurationCommand): RimeConfigurationOutcome =
        nativeBridge.convergeConfiguration(command)

    fun createChineseInputEngine(): ChineseInputEngineLease? =
        nativeBridge.createChineseInputEngine()

    fun createChineseInputEngine(requirement: ChineseInputEngineRequirement): ChineseInputEngineLease? =
        nativeBridge.createChineseInputEngine(requirement)
}
