package ai.prileno.keyboard.core

/** Ordering mode of a template layout, with its wire token. */
enum class TemplateLayoutOrderMode(val wireValue: String) {
    Platform("platform"),
    Custom("custom");

    companion object {
        fun fromWireValue(raw: String?): TemplateLayoutOrderMode? {
            // " custom " maps to Custom. Case is not folded, and null or unknown tokens give null.
            val token = raw?.trim()
            return entries.firstOrNull { it.wireValue == token }
        }
    }
}
