/*
 * Describes the client build and session an adoption came from, with checks in init and conversion
 * to and from a JSON object. toJsonObject always writes a fixed platform value of android.
 * fromJsonObject requires that value and builds the result through the constructor, so decoded
 * input faces the same checks as direct construction.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class AdoptionOriginClient(
    val appVersion: String,
    val appBuild: String,
    val distributionChannel: String,
    val sessionId: String,
    val hostAppIdHash: String? = null,
    val networkType: AdoptionNetworkType? = null,
) {
    init {
        requireWireId(appVersion, "appVersion", 32)
        requireWireId(appBuild, "appBuild", 32)
        requireWireId(distributionChannel, "distributionChannel", 32)
        requireWireId(sessionId, "sessionId")
        // A null hash is allowed. A present one may have at most 96 characters, and an empty
        // string passes this check.
        require(hostAppIdHash == null || hostAppIdHash.length <= 96)
    }

    internal fun toJsonObject(): JsonObject {
        return buildJsonObject {
            put("platform", "android")
            put("appVersion", appVersion)
            put("appBuild", appBuild)
            put("distributionChannel", distributionChannel)
            put("sessionId", sessionId)
            hostAppIdHash?.let { put("hostAppIdHash", it) }
            // Optional fields are written only when they are non-null, so absent keys decode back
            // to null.
            networkType?.let { put("networkType", it.wireValue) }
        }
    }

    companion object {
        internal fun fromJsonObject(root: JsonObject): AdoptionOriginClient {
            // Any platform other than android throws IllegalArgumentException before any other
            // field is read.
            require(root.requiredString("platform") == "android")
            return AdoptionOriginClient(
                appVersion = root.requiredString("appVersion"),
                appBuild = root.requiredString("appBuild"),
                distributionChannel = root.requiredString("distributionChannel"),
                sessionId = root.requiredString("sessionId"),
                hostAppIdHash = root.optionalString("hostAppIdHash"),
                networkType = root.optionalString("networkType")
                    ?.let { AdoptionNetworkType.fromWireValue(it) },
            )
        }
    }
}
