/*
 * Holds one product analytics event at schema version 3, and the constructor enforces its field
 * rules, so every instance has passed the same checks whether it was built in code or parsed.
 * toJsonObject writes the fixed field set with properties in sorted key order, and toJsonString
 * turns that into text. Parsing runs the other way: fromJsonString parses text with agentJson, and
 * fromJsonObject checks the exact key set, the schema version and the value types before calling
 * the constructor, which applies the remaining rules.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

data class ProductAnalyticsEventV3(
    val eventId: String,
    val name: ProductAnalyticsEventName,
    val producer: ProductAnalyticsProducer,
    val occurredAt: String,
    val platform: ProductAnalyticsPlatform,
    val appVersion: String,
    val appBuild: Int,
    val analyticsInstallationId: String,
    val sessionId: String,
    val properties: Map<String, String>,
) {
    /**
     * This is not a constructor parameter, so it is left out of equals, hashCode, copy and
     * componentN, and every instance carries SCHEMA_VERSION.
     */
    val schemaVersion: Int = SCHEMA_VERSION

    init {
        requireProductAnalyticsCanonicalUuid(eventId, "eventId")
        requireProductAnalyticsCanonicalUuid(analyticsInstallationId, "analyticsInstallationId")
        requireProductAnalyticsCanonicalUuid(sessionId, "sessionId")
        requireProductAnalyticsUtcRfc3339(occurredAt, "occurredAt")
        // The byte limit is checked before the pattern, so an over-long value fails with this
        // message even if it would also fail the pattern.
        require(appVersion.isNotEmpty() && appVersion.toByteArray(Charsets.UTF_8).size <= 32) { "appVersion exceeds 32 UTF-8 bytes" }
        require(productAnalyticsAppVersionPattern.matches(appVersion)) { "invalid appVersion" }
        require(appBuild >= 1) { "appBuild must be positive" }
        require(properties.size <= MAX_PROPERTIES) { "too many properties" }
        properties.forEach { (key, value) ->
            require(productAnalyticsPropertyNamePattern.matches(key)) { "invalid property name: $key" }
            // The limit counts UTF-8 bytes, not characters: 60 three-byte characters make 180
            // bytes and fail.
            require(value.toByteArray(Charsets.UTF_8).size <= MAX_PROPERTY_BYTES) { "property exceeds 160 UTF-8 bytes: $key" }
        }
        // Every event needs a source whose value is one of ProductAnalyticsSource's wire values. A
        // missing key gives null, which is not in that list, so it fails.
        require(properties["source"] in ProductAnalyticsSource.entries.map(ProductAnalyticsSource::wireValue)) {
            "source is required and must use the closed taxonomy"
        }
        // Event names other than the two below accept any properties that passed the general
        // checks above.
        when (name) {
            ProductAnalyticsEventName.PaywallViewed ->
                require(properties.keys == setOf("source")) { "paywall_viewed properties must be exactly source" }

            ProductAnalyticsEventName.PurchaseStarted -> {
                // The key set must match exactly, so extra keys fail too. source was already
                // validated above, which leaves only the format of product_id, and getValue cannot
                // miss here.
                require(properties.keys == setOf("product_id", "source")) {
                    "purchase_started properties must be exactly product_id and source"
                }
                require(productAnalyticsProductIdPattern.matches(properties.getValue("product_id"))) {
                    "invalid product_id"
                }
            }

            else -> Unit
        }
    }

    internal fun toJsonObject(): JsonObject = buildJsonObject {
        put("eventId", eventId)
        put("schemaVersion", schemaVersion)
        put("name", name.wireValue)
        put("producer", producer.wireValue)
        put("occurredAt", occurredAt)
        put("platform", platform.wireValue)
        put("appVersion", appVersion)
        put("appBuild", appBuild)
        put("analyticsInstallationId", analyticsInstallationId)
        put("sessionId", sessionId)
        putJsonObject("properties") {
            // Sorting by key makes the output independent of the map's iteration order, so equal
            // events serialize to the same string.
            properties.toSortedMap().forEach { (key, value) -> put(key, value) }
        }
    }

    fun toJsonString(): String = toJsonObject().toString()

    companion object {
        const val SCHEMA_VERSION = 3
        private const val MAX_PROPERTIES = 12
        private const val MAX_PROPERTY_BYTES = 160

        fun fromJsonString(raw: String): ProductAnalyticsEventV3 =
            fromJsonObject(agentJson.parseToJsonElement(raw).jsonObject)

        internal fun fromJsonObject(root: JsonObject): ProductAnalyticsEventV3 {
            // An exact match rejects both missing and unknown fields before any value is read.
            require(
                root.keys == setOf(
                    "eventId",
                    "schemaVersion",
                    "name",
                    "producer",
                    "occurredAt",
                    "platform",
                    "appVersion",
                    "appBuild",
                    "analyticsInstallationId",
                    "sessionId",
                    "properties",
                ),
            ) {
                "product analytics event fields drift"
            }
            // A missing or non-numeric version gives null, which does not equal 3, so it fails.
            require(root["schemaVersion"]?.jsonPrimitive?.longOrNull == SCHEMA_VERSION.toLong()) {
                "unsupported product analytics schemaVersion"
            }
            // Each value must be a JSON string: isString rejects numbers, booleans and null, and a
            // nested object or array makes jsonPrimitive throw.
            val properties = (root["properties"] as? JsonObject)
                ?.mapValues { (key, value) ->
                    require(value.jsonPrimitive.isString) { "property must be a string: $key" }
                    value.jsonPrimitive.content
                }
                ?: throw IllegalArgumentException("properties must be an object")
            val rawAppBuild = root["appBuild"]
                ?.jsonPrimitive
                ?.longOrNull
                ?: throw IllegalArgumentException("missing appBuild")
            // longOrNull accepts values outside the Int range, so the range is checked on the Long
            // before narrowing. For example, 3000000000 would otherwise wrap to -1294967296 in
            // toInt.
            require(rawAppBuild in 1..Int.MAX_VALUE.toLong()) { "invalid appBuild" }
            val appBuild = rawAppBuild.toInt()
            // The remaining checks, including the rules for each event name, run in the init
            // block.
            return ProductAnalyticsEventV3(
                eventId = root.requiredString("eventId"),
                name = ProductAnalyticsEventName.fromWireValue(root.requiredString("name")),
                producer = ProductAnalyticsProducer.fromWireValue(root.requiredString("producer")),
                occurredAt = root.requiredString("occurredAt"),
                platform = ProductAnalyticsPlatform.fromWireValue(root.requiredString("platform")),
                appVersion = root.requiredString("appVersion"),
                appBuild = appBuild,
                analyticsInstallationId = root.requiredString("analyticsInstallationId"),
                sessionId = root.requiredString("sessionId"),
                properties = properties,
            )
        }
    }
}
