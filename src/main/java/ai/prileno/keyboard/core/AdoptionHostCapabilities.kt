/*
 * Describes host capabilities as three flags and a read scope, and round-trips them through JSON.
 * Every field is required when decoding. The read scope travels as its wireValue string, so
 * toJsonObject and fromJsonObject must keep using the same four keys.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class AdoptionHostCapabilities(
    val returnActionObservable: Boolean,
    val inputReadScope: AdoptionInputReadScope,
    val sendVerificationSupported: Boolean,
    val splitSendSupported: Boolean
) {
    internal fun toJsonObject(): JsonObject = buildJsonObject {
        put("returnActionObservable", returnActionObservable)
        put("inputReadScope", inputReadScope.wireValue)
        put("sendVerificationSupported", sendVerificationSupported)
        put("splitSendSupported", splitSendSupported)
    }

    companion object {
        internal fun fromJsonObject(root: JsonObject): AdoptionHostCapabilities = AdoptionHostCapabilities(
            returnActionObservable = root.requiredBoolean("returnActionObservable"),
            inputReadScope = AdoptionInputReadScope.fromWireValue(
                root.requiredString("inputReadScope")
            ),
            sendVerificationSupported = root.requiredBoolean("sendVerificationSupported"),
            splitSendSupported = root.requiredBoolean("splitSendSupported")
        )
    }
}
