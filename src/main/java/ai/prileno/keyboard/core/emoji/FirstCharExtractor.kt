/*
 * Returns a section's first char as text; an empty section throws.
 */
package ai.prileno.keyboard.core.emoji

internal object FirstCharExtractor : (String) -> CharSequence {
    override fun invoke(section: String): CharSequence = section.first().toString()
}
