/*
 * Checks one adoption telemetry item against an event registry that is read from app assets, and
 * throws IllegalArgumentException on the first rule it breaks. load reads the base registry and
 * two additive extension files. It checks each extension against the base by version and SHA-256,
 * merges event and attribute definitions, and folds extension constraints into a single
 * when/assert list. requireValid flattens the envelope into a field map and the attributes into
 * plain scalars. It then runs fixed per-event checks, followed by every constraint, with the
 * JSONObject.matches and JSONObject.holds helpers interpreting the rule clauses. The validator
 * keeps only immutable lookups built once, so a loaded instance can be reused for any number of
 * items.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.AdoptionAttributeValue
import ai.prileno.keyboard.core.AdoptionBatchItem
import ai.prileno.keyboard.core.AdoptionEventEnvelope
import android.content.Context
import java.io.BufferedReader
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Event definitions are keyed by wire name and attribute definitions by attribute name;
 * constraints keep load order, with resolved base constraints first and extension cross-field
 * constraints after them.
 */
internal class AdoptionEventRegistryValidator private constructor(
    private val eventDefinitions: Map<String, JSONObject>,
    private val attributeDefinitions: Map<String, JSONObject>,
    private val constraints: List<JSONObject>,
) {
    fun requireValid(item: AdoptionBatchItem) {
        val envelope = item.envelope
        val eventName = envelope.eventName.wireValue
        val eventDefinition = eventDefinitions[eventName]
            ?: invalid("UNKNOWN_EVENT_NAME", eventName)
        val values = envelope.valuesByField()
        val attributes = envelope.attributes.mapValues { (_, value) -> value.toRegistryScalar(eventName) }
        if (envelope.taskType.wireValue !in eventDefinition.stringSet("tasks")) {
            invalid("EVENT_TASK_MISMATCH", eventName)
        }
        val allowedPhases = eventDefinition.stringSet("allowedContentPhases")
        val phase = envelope.contentPhase?.wireValue
        // An empty allowedContentPhases list means the envelope must carry no phase. A non-empty
        // list needs a phase that is in the list, so a null phase fails it because the list holds
        // only strings.
        if ((allowedPhases.isEmpty() && phase != null) ||
            (allowedPhases.isNotEmpty() && phase !in allowedPhases)
        ) {
            invalid("CONTENT_PHASE_MISMATCH", eventName)
        }
        // Two-way check: every attribute sent must be allowed, and every required attribute must
        // be present.
        if (!eventDefinition.stringSet("allowedAttributes").containsAll(attributes.keys)) {
            invalid("UNKNOWN_EVENT_ATTRIBUTE", eventName)
        }
        if (!attributes.keys.containsAll(eventDefinition.stringSet("requiredAttributes"))) {
            invalid("MISSING_REQUIRED_ATTRIBUTE", eventName)
        }
        // An attribute that the event allows but that has no definition in the registry is still
        // reported as unknown.
        attributes.forEach { (name, value) ->
            val definition = attributeDefinitions[name] ?: invalid("UNKNOWN_EVENT_ATTRIBUTE", eventName)
            if (!definition.accepts(value)) {
                invalid("INVALID_EVENT_ATTRIBUTE", eventName)
            }
        }
        eventDefinition.stringSet("requiredEnvelopeFields").forEach { field ->
            if (!values.isNonNull(field)) {
                invalid("MISSING_REQUIRED_ENTITY", eventName)
            }
        }
        // Only the first constraint whose when clause matches and whose assert fails is reported;
        // its errorCode becomes the message code.
        constraints.firstOrNull { constraint ->
            constraint.getJSONObject("when").matches(values, attributes) &&
                !constraint.getJSONObject("assert").holds(values, attributes)
        }?.let { violated ->
            invalid(violated.getString("errorCode"), eventName)
        }
    }

    /**
     * Every clause present must pass, and an absent clause adds no condition. An object with no
     * known keys therefore matches every item.
     */
    private fun JSONObject.matches(values: Map<String, Any?>, attributes: Map<String, Any?>): Boolean {
        val ruleEventName = optStringOrNull("eventName")
        if (ruleEventName != null && values["eventName"] != ruleEventName) return false
        optJSONArray("eventNameIn")?.let { if (values["eventName"] !in it.scalarSet()) return false }
        optJSONArray("eventNameNotIn")?.let { if (values["eventName"] in it.scalarSet()) return false }
        // The client is always treated as android, so this clause passes only when the list
        // contains the literal "android".
        optJSONArray("originClientPlatformIn")?.let { if ("android" !in it.scalarSet()) return false }
        optStringOrNull("attributePresent")?.let { if (!attributes.containsKey(it)) return false }
        optJSONObject("attributeEquals")?.let { equalities ->
            equalities.keys().asSequence().forEach { name ->
                if (!attributes[name].scalarEquals(equalities.scalar(name))) return false
            }
        }
        optJSONObject("attributeIn")?.let { memberships ->
            memberships.keys().asSequence().forEach { name ->
                if (memberships.getJSONArray(name).scalarSet().none { attributes[name].scalarEquals(it) }) return false
            }
        }
        optJSONObject("attributeNotEquals")?.let { inequalities ->
            inequalities.keys().asSequence().forEach { name ->
                if (attributes[name].scalarEquals(inequalities.scalar(name))) return false
            }
        }
        optJSONArray("requiredNonNullEnvelopeFields")?.let { fields ->
            if (fields.stringList().any { values.isNonNull(it).not() }) return false
        }
        return true
    }

    /**
     * All present clauses are combined with AND. The numeric comparisons accept only the operator
     * each one names, so any other operator string makes the assertion fail.
     */
    private fun JSONObject.holds(values: Map<String, Any?>, attributes: Map<String, Any?>): Boolean {
        optJSONArray("requiredAttributes")?.stringList()?.forEach {
            if (!attributes.containsKey(it)) return false
        }
        optJSONArray("forbiddenAttributes")?.stringList()?.forEach {
            if (attributes.containsKey(it)) return false
        }
        optJSONArray("requiredNonNullEnvelopeFields")?.stringList()?.forEach {
            if (!values.isNonNull(it)) return false
        }
        optJSONArray("forbiddenNonNullEnvelopeFields")?.stringList()?.forEach {
            if (values.isNonNull(it)) return false
        }
        optJSONObject("envelopeFieldEquals")?.let { equalities ->
            equalities.keys().asSequence().forEach { name ->
                if (!values[name].scalarEquals(equalities.scalar(name))) return false
            }
        }
        optJSONObject("attributeEquals")?.let { equalities ->
            equalities.keys().asSequence().forEach { name ->
                if (!attributes[name].scalarEquals(equalities.scalar(name))) return false
            }
        }
        optJSONObject("attributeIn")?.let { memberships ->
            memberships.keys().asSequence().forEach { name ->
                if (memberships.getJSONArray(name).scalarSet().none { attributes[name].scalarEquals(it) }) return false
            }
        }
        optJSONObject("attributeEqualsEnvelopeField")?.let { equalities ->
            equalities.keys().asSequence().forEach { name ->
                val field = equalities.getString(name)
                // The attribute and the envelope field must both exist as keys. A field name
                // absent from valuesByField always fails, even when the attribute is present.
                if (name !in attributes || field !in values || !attributes[name].scalarEquals(values[field])) return false
            }
        }
        optJSONObject("attributeEqualsAttribute")?.let { equalities ->
            equalities.keys().asSequence().forEach { left ->
                val right = equalities.getString(left)
                if (left !in attributes || right !in attributes || !attributes[left].scalarEquals(attributes[right])) {
                    return false
                }
            }
        }
        optJSONObject("attributeRange")?.let { ranges ->
            ranges.keys().asSequence().forEach { name ->
                val value = attributes[name] as? Long ?: return false
                val range = ranges.getJSONObject(name)
                if ((range.has("minimum") && value < range.getLong("minimum")) ||
                    (range.has("maximum") && value > range.getLong("maximum"))
                ) {
                    return false
                }
            }
        }
        optStringOrNull("attribute")?.let { name ->
            val value = attributes[name] as? Long ?: return false
            val threshold = getLong("value")
            // Passes when value >= threshold; for example, a value of 5 with threshold 5 holds.
            if (getString("operator") != "greater_than_or_equal" || value < threshold) return false
        }
        optStringOrNull("leftEnvelopeField")?.let { leftField ->
            val left = (values[leftField] as? Number)?.toLong() ?: return false
            val right = (values[getString("rightEnvelopeField")] as? Number)?.toLong() ?: return false
            if (getString("operator") != "less_than" || left >= right) return false
        }
        optStringOrNull("leftAttribute")?.let { leftName ->
            val left = (attributes[leftName] as? Number)?.toLong() ?: return false
            val right = (attributes[getString("rightAttribute")] as? Number)?.toLong() ?: return false
            if (getString("operator") != "less_than" || left >= right) return false
        }
        return true
    }

    /**
     * Unknown type names reject every value. Bounds are inclusive, and each optional key is
     * checked only if present.
     */
    private fun JSONObject.accepts(value: Any?): Boolean {
        return when (getString("type")) {
            "string" -> {
                val text = value as? String ?: return false
                // Length is counted in code points, so an emoji made of a surrogate pair counts as
                // 1 toward minLength and maxLength.
                val length = text.codePointCount(0, text.length)
                if ((has("minLength") && length < getInt("minLength")) ||
                    (has("maxLength") && length > getInt("maxLength"))
                ) {
                    return false
                }
                // Regex.matches needs the whole text to match, not just a substring.
                if (has("pattern") && !Regex(getString("pattern")).matches(text)) return false
                if (has("values") && text !in getJSONArray("values").stringList()) return false
                true
            }
            "integer" -> {
                val number = value as? Long ?: return false
                if ((has("minimum") && number < getLong("minimum")) || (has("maximum") && number > getLong("maximum"))) {
                    return false
                }
                // Compared as doubles, so a registry entry of 3 or 3.0 accepts the Long 3.
                if (has("values") && getJSONArray("values").scalarSet().none { number.scalarEquals(it) }) return false
                true
            }
            "boolean" -> {
                value as? Boolean ?: return false
                // The set holds Boolean objects from the JSON, so plain equality decides
                // membership.
                if (has("values") && value !in getJSONArray("values").scalarSet()) return false
                true
            }
            else -> false
        }
    }

    /**
     * Only integer, flag and text values map to registry scalars; any other variant rejects the
     * whole item.
     */
    private fun AdoptionAttributeValue.toRegistryScalar(eventName: String): Any? = when (this) {
        is AdoptionAttributeValue.Integer -> value
        is AdoptionAttributeValue.Flag -> value
        is AdoptionAttributeValue.Text -> value
        is AdoptionAttributeValue.Decimal,
        is AdoptionAttributeValue.TextList,
        AdoptionAttributeValue.Null,
        -> invalid("INVALID_EVENT_ATTRIBUTE", eventName)
    }

    /**
     * Keys are the envelope field names that registry rules may refer to. Enum-like fields are
     * stored as their wire strings so they compare equal to JSON strings.
     */
    private fun AdoptionEventEnvelope.valuesByField(): Map<String, Any?> = mapOf(
        "eventId" to eventId,
        "eventName" to eventName.wireValue,
        "taskType" to taskType.wireValue,
        "requestId" to requestId,
        "recordId" to recordId,
        "interactionId" to interactionId,
        "presentationId" to presentationId,
        "candidateId" to candidateId,
        "candidateIndex" to candidateIndex,
        "contentInstanceId" to contentInstanceId,
        "replacedContentInstanceId" to replacedContentInstanceId,
        "captureAttemptId" to captureAttemptId,
        "operationId" to operationId,
        "sendOperationId" to sendOperationId,
        "segmentIndex" to segmentIndex,
        "segmentCount" to segmentCount,
        "contentPhase" to contentPhase?.wireValue,
        "eventStreamId" to eventStreamId,
        "clientSequence" to clientSequence,
        "eventAt" to eventAt,
        "elapsedMsSinceRequest" to elapsedMsSinceRequest,
        "monotonicClockId" to monotonicClockId,
    )

    /**
     * A value counts as present only when it is non-null and, if it is a String, non-empty.
     */
    private fun Map<String, Any?>.isNonNull(field: String): Boolean =
        this[field] != null && (this[field] as? String)?.isEmpty() != true

    /**
     * Throws JSONException when the key is missing, so each event definition must supply every
     * list that requireValid reads.
     */
    private fun JSONObject.stringSet(name: String): Set<String> = getJSONArray(name).stringList().toSet()

    private fun JSONArray.stringList(): List<String> = (0 until length()).map { getString(it) }

    private fun JSONArray.scalarSet(): Set<Any?> = (0 until length()).mapTo(mutableSetOf()) { scalar(it) }

    /**
     * Integral JSON numbers become Long so they compare equal to Long attribute values; for
     * example, a JSON 5 parsed as Integer becomes 5L. Other numbers become Double, and JSON null
     * becomes Kotlin null.
     */
    private fun JSONObject.scalar(name: String): Any? = when (val value = get(name)) {
        JSONObject.NULL -> null
        is Byte, is Short, is Int, is Long -> (value as Number).toLong()
        is Number -> value.toDouble()
        else -> value
    }

    private fun JSONArray.scalar(index: Int): Any? = when (val value = get(index)) {
        JSONObject.NULL -> null
        is Byte, is Short, is Int, is Long -> (value as Number).toLong()
        is Number -> value.toDouble()
        else -> value
    }

    private fun Any?.scalarEquals(expected: Any?): Boolean {
        val actual = this
        // Mixed numeric types compare through Double, so 2L equals 2.0. Everything else uses plain
        // equality, so "2" does not equal 2L.
        return if (actual is Number && expected is Number) {
            actual.toDouble() == expected.toDouble()
        } else {
            actual == expected
        }
    }

    private fun JSONObject.optStringOrNull(name: String): String? =
        if (has(name) && !isNull(name)) getString(name) else null

    private fun invalid(code: String, eventName: String): Nothing {
        throw IllegalArgumentException("Adoption event contract violation: $code ($eventName)")
    }

    companion object {
        private const val ASSET_NAME = "adoption-event-registry-v2.json"
        private const val OBSERVED_EXTENSION_ASSET_NAME = "adoption-observed-action-extension-v2.6.json"
        private const val OWNED_SPAN_EXTENSION_ASSET_NAME = "adoption-observed-action-extension-v2.7.json"

        /**
         * Any failed require throws IllegalArgumentException, and any missing key throws
         * JSONException, so a mismatched set of assets stops loading instead of producing a
         * partial validator.
         */
        fun load(context: Context): AdoptionEventRegistryValidator {
            val text = context.assets.open(ASSET_NAME)
                .bufferedReader()
                .use(BufferedReader::readText)
            val root = JSONObject(text)
            require(root.getInt("schemaVersion") == 1)
            require(root.getInt("telemetrySchemaVersion") == 2)
            val extensions = listOf(
                OBSERVED_EXTENSION_ASSET_NAME to "adoption-events-v2.6",
                OWNED_SPAN_EXTENSION_ASSET_NAME to "adoption-events-v2.7",
            ).map { (assetName, expectedRegistry) ->
                val extension = context.assets.open(assetName)
                    .bufferedReader()
                    .use { JSONObject(it.readText()) }
                require(extension.getInt("schemaVersion") == 1)
                require(extension.getString("registryVersion") == expectedRegistry)
                require(extension.getString("composition") == "additive_overlay")
                val baseRegistry = extension.getJSONObject("baseRegistry")
                require(baseRegistry.getString("registryVersion") == root.getString("registryVersion"))
                // Ties each extension to the exact base asset text by hashing it, so any edit to
                // the base file makes loading fail.
                require(baseRegistry.getString("sha256") == text.sha256())
                extension
            }

            val eventDefinitions = buildMap {
                (listOf(root.getJSONArray("events")) + extensions.map { it.getJSONArray("events") })
                    .forEach { events ->
                        (0 until events.length()).forEach { index ->
                            val event = events.getJSONObject(index)
                            // put returns the previous value, so an extension event that reuses a
                            // base event name, or a name from the other extension, aborts loading.
                            check(put(event.getString("name"), event) == null) { "duplicate Adoption event definition" }
                        }
                    }
            }
            val attributeDefinitions = mutableMapOf<String, JSONObject>()
            root.getJSONObject("attributeDefinitions").let { definitions ->
                definitions.keys().asSequence().forEach { name ->
                    attributeDefinitions[name] = definitions.getJSONObject(name)
                }
            }
            extensions.forEach { extension ->
                extension.getJSONObject("attributeDefinitions").let { definitions ->
                    definitions.keys().asSequence().forEach { name ->
                        val definition = definitions.getJSONObject(name)
                        // Extensions may redefine a base attribute only in ways
                        // mergeAttributeDefinitions accepts; a new attribute is added as it is.
                        attributeDefinitions[name] = attributeDefinitions[name]
                            ?.mergeAttributeDefinitions(name, definition)
                            ?: definition
                    }
                }
            }

            val machineConstraints = buildList {
                val conditionals = root.getJSONObject("machineSemantics")
                    .getJSONArray("conditionalConstraints")
                val base = (0 until conditionals.length()).map { conditionals.getJSONObject(it) }
                val augmentations = extensions.flatMap { extension ->
                    val array = extension.getJSONArray("baseConstraintAugmentations")
                    (0 until array.length()).map { array.getJSONObject(it) }
                }
                val augmentationsById = augmentations.groupBy { it.getString("id") }
                // Every augmentation must target an existing base constraint id; an augmentation
                // that points at nothing fails loading.
                require(augmentationsById.keys.all { id -> base.any { it.getString("id") == id } })
                val resolved = base.map { original ->
                    val additions = augmentationsById[original.getString("id")] ?: return@map original
                    // Works on a reparsed copy so the base constraint object is left unchanged.
                    // Its when clause must already have an eventNameNotIn array, or getJSONArray
                    // throws.
                    val expanded = JSONObject(original.toString())
                    val notExcluded = expanded.getJSONObject("when").getJSONArray("eventNameNotIn")
                    // Each added event name is excluded from the base constraint's when clause, so
                    // that constraint no longer applies to it. The name must be a known event and
                    // must not already be excluded.
                    additions.forEach { augmentation ->
                        augmentation.getJSONArray("addEventNames").companionStringList().forEach { eventName ->
                            require(eventDefinitions.containsKey(eventName))
                            require(eventName !in notExcluded.companionStringList())
                            notExcluded.put(eventName)
                        }
                    }
                    expanded
                }
                // Resolved base constraints are added before the cross-field ones, and
                // requireValid reports the first violation in this order.
                addAll(resolved)
                val crossFieldConstraints = extensions.flatMap { extension ->
                    val array = extension.getJSONArray("crossFieldConstraints")
                    (0 until array.length()).map { array.getJSONObject(it) }
                }
                addAll(crossFieldConstraints.map { it.toMachineConstraint() })
            }
            return AdoptionEventRegistryValidator(eventDefinitions, attributeDefinitions, machineConstraints)
        }

        /**
         * Two definitions must be identical once values is set aside. For example, base values [a,
         * b] and incoming [b, c] merge into [a, b, c], because the set keeps insertion order.
         */
        private fun JSONObject.mergeAttributeDefinitions(name: String, incoming: JSONObject): JSONObject {
            if (toString() == incoming.toString()) return this
            val baseline = JSONObject(toString()).apply { remove("values") }.toString()
            val candidate = JSONObject(incoming.toString()).apply { remove("values") }.toString()
            require(baseline == candidate) { "incompatible Adoption attribute definition: $name" }
            val values = mutableSetOf<String>()
            optJSONArray("values")?.companionStringList()?.let(values::addAll)
            incoming.optJSONArray("values")?.companionStringList()?.let(values::addAll)
            // Definitions that differ only in ways that drop out without values, such as key order
            // in the serialized text, leave no values to merge and are rejected.
            require(values.isNotEmpty()) { "duplicate Adoption attribute definition: $name" }
            return JSONObject(toString()).put("values", JSONArray(values.toList()))
        }

        // Converts an extension cross-field constraint into the base registry's when/assert form;
        // only the proof-order invariant and observation-authority membership are supported.
        private fun JSONObject.toMachineConstraint(): JSONObject {
            // The error code is the id in upper case.
            val id = getString("id")
            val whenClause = JSONObject().put("eventNameIn", getJSONArray("events"))
            val assertClause = JSONObject()
            if (has("whenAuthorityIn")) {
                whenClause.put("attributeIn", JSONObject().put("observationAuthority", getJSONArray("whenAuthorityIn")))
                // Only this one assertion text is accepted; it is rewritten as the
                // leftAttribute/less_than/rightAttribute form that JSONObject.holds evaluates.
                require(getString("assert") == "proofCompletedAtUptimeMs < hostInvokingAtUptimeMs")
                assertClause
                    .put("leftAttribute", "proofCompletedAtUptimeMs")
                    .put("operator", "less_than")
                    .put("rightAttribute", "hostInvokingAtUptimeMs")
            } else {
                check(has("assertAuthorityIn")) { "unsupported Adoption observed-event constraint" }
                assertClause.put("attributeIn", JSONObject().put("observationAuthority", getJSONArray("assertAuthorityIn")))
            }
            return JSONObject()
                .put("id", id)
                .put("when", whenClause)
                .put("assert", assertClause)
                .put("errorCode", id.uppercase())
        }

        private fun JSONArray.companionStringList(): List<String> = (0 until length()).map { getString(it) }

        /**
         * Produces lowercase hex to match the sha256 string stored in each extension's
         * baseRegistry.
         */
        private fun String.sha256(): String = MessageDigest.getInstance("SHA-256")
            .digest(toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }
    }
}
