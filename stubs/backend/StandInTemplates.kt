// Stand-in for the app's backend, which cannot be had here (see BackendStandIn.kt). Not the product's server.
// Help-reply templates and each user's template layout: order, hidden templates, revisions, mutation replay.
package standin.backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal class StandInTemplate(val id: String, val displayName: String, val emoji: String, val multiple: Boolean) {
    val modes: List<String> get() = if (multiple) listOf("single", "multiple") else listOf("single")
}

internal class StandInTemplates {
    private class Layout {
        var revision = 0L
        var custom = false
        var ordered: List<String> = emptyList()
        var hidden: List<String> = emptyList()
        /** mutationId to the request it carried and the snapshot it produced. */
        val mutations = HashMap<String, Pair<JsonObject, JsonObject>>()
    }

    // The published catalog; its ids are the ones the app's onboarding fixtures know.
    val catalog = listOf(
        StandInTemplate("flirty_tease", "撩人调侃", "😏", multiple = true),
        StandInTemplate("humorous_teasing", "幽默吐槽", "😂", multiple = true),
        StandInTemplate("comfort", "暖心安慰", "🤗", multiple = true),
        StandInTemplate("gentle_deescalation", "温柔降火", "🕊️", multiple = false),
        StandInTemplate("apologize_sincerely", "真诚道歉", "🙏", multiple = false),
        StandInTemplate("polite_refusal", "礼貌拒绝", "🙅", multiple = false),
        StandInTemplate("crush_tips", "暗恋心机", "💘", multiple = true),
        StandInTemplate("late_night_chat", "深夜谈心", "🌙", multiple = true),
        StandInTemplate("cp_lines", "土味情话", "💕", multiple = true),
        StandInTemplate("sharp_tongue", "毒舌回怼", "🌶️", multiple = false),
        StandInTemplate("workplace_maneuvering", "职场周旋", "💼", multiple = false),
        StandInTemplate("robot", "机器人腔", "🤖", multiple = false),
    )
    private val layouts = HashMap<String, Layout>()

    fun find(id: String): StandInTemplate? = catalog.firstOrNull { it.id == id }

    /** GET /v1/keyboard/templates: the effective templates in layout order, and the headers the client requires. */
    fun keyboardTemplates(user: StandInUser): Pair<JsonObject, Map<String, String>> {
        val snapshot = snapshot(layouts.getOrPut(user.id, ::Layout))
        val headers = buildMap {
            put("X-Template-Layout-Namespace", NAMESPACE)
            put("X-Template-System-Policy-Epoch", SYSTEM_POLICY_EPOCH.toString())
            put("X-Template-Preference-Revision", snapshot.num("preferenceRevision").toString())
            snapshot.str("emptyReason")?.let { put("X-Template-Empty-Reason", it) }
        }
        return buildJsonObject {
            put("schemaVersion", 1)
            put("items", snapshot.getValue("effectiveItems"))
        } to headers
    }

    fun layout(user: StandInUser): JsonObject = snapshot(layouts.getOrPut(user.id, ::Layout))

    /** PUT (save) and DELETE (reset, when [reset]) of /v1/me/templates/layout. */
    fun mutate(user: StandInUser, body: JsonObject, reset: Boolean): JsonObject {
        val layout = layouts.getOrPut(user.id, ::Layout)
        val mutationId = body.need("mutationId")
        layout.mutations[mutationId]?.let { (request, result) ->
            if (request != body) fail(409, "MUTATION_ID_REUSED", "mutationId 已用于另一项修改。")
            return JsonObject(result + ("replayed" to JsonPrimitive(true)))
        }
        val expected = body.num("expectedRevision") ?: fail(400, "INVALID_REQUEST", "expectedRevision is required.")
        if (expected != layout.revision) {
            fail(409, "TEMPLATE_LAYOUT_REVISION_CONFLICT", "模板排序已在别处修改，请刷新后重试。")
        }
        if (reset) {
            layout.custom = false
            layout.ordered = emptyList()
            layout.hidden = emptyList()
        } else {
            val custom = when (body.str("orderMode")) {
                "custom" -> true
                "platform" -> false
                else -> fail(400, "INVALID_REQUEST", "orderMode is invalid.")
            }
            val ordered = body.strings("orderedTemplateIds") ?: fail(400, "INVALID_REQUEST", "orderedTemplateIds is required.")
            val hidden = body.strings("hiddenTemplateIds") ?: fail(400, "INVALID_REQUEST", "hiddenTemplateIds is required.")
            if (!custom && ordered.isNotEmpty()) fail(400, "INVALID_REQUEST", "platform order takes no orderedTemplateIds.")
            if (ordered.toSet().size != ordered.size || hidden.toSet().size != hidden.size) {
                fail(400, "INVALID_REQUEST", "template ids repeat.")
            }
            if ((ordered + hidden).any { find(it) == null }) fail(422, "UNKNOWN_TEMPLATE", "模板不存在。")
            layout.custom = custom
            layout.ordered = ordered
            layout.hidden = hidden
        }
        layout.revision++
        val result = snapshot(layout)
        layout.mutations[mutationId] = body to result
        return result
    }

    private fun snapshot(layout: Layout): JsonObject {
        val order = layout.ordered.mapNotNull(::find) + catalog.filter { it.id !in layout.ordered }
        val effective = order.filter { it.id !in layout.hidden }
        return buildJsonObject {
            put("layoutNamespace", NAMESPACE)
            put("systemPolicyEpoch", SYSTEM_POLICY_EPOCH)
            put("catalogRevision", CATALOG_REVISION)
            put("preferenceRevision", layout.revision)
            put("orderMode", if (layout.custom) "custom" else "platform")
            put("orderedTemplateIds", strings(layout.ordered))
            put("hiddenTemplateIds", strings(layout.hidden))
            putJsonArray("layoutItems") {
                order.forEach { template ->
                    add(buildJsonObject {
                        put("templateId", template.id)
                        put("displayName", template.displayName)
                        put("emoji", template.emoji)
                        put("published", true)
                        put("dormant", false)
                        put("availability", "available")
                        put("hidden", template.id in layout.hidden)
                        put("effective", template.id !in layout.hidden)
                        put("supportsMultipleReplies", template.multiple)
                        put("supportedReplyCountModes", strings(template.modes))
                    })
                }
            }
            putJsonArray("effectiveItems") { effective.forEach { add(templateJson(it)) } }
            when {
                effective.isNotEmpty() -> Unit
                catalog.isEmpty() -> put("emptyReason", "no_published")
                else -> put("emptyReason", "user_hidden")
            }
            put("replayed", false)
        }
    }

    private fun templateJson(template: StandInTemplate) = buildJsonObject {
        put("id", template.id)
        put("displayName", template.displayName)
        put("emoji", template.emoji)
        put("supportsMultipleReplies", template.multiple)
        put("supportedReplyCountModes", strings(template.modes))
    }

    private companion object {
        const val NAMESPACE = "keyboard_help_reply"
        const val SYSTEM_POLICY_EPOCH = 1L
        const val CATALOG_REVISION = 1L
    }
}
