/*
 * Builds an emoji's string with a chosen skin tone by inserting the modifier code point right
 * after the first code point. Entries not flagged skinToneBase, or the tone NONE, return seq
 * unchanged. For example, [A, B] becomes [A, modifier, B].
 */
@file:JvmName("EmojiSkinToneKt")

package ai.prileno.keyboard.core.emoji

public fun EmojiEntry.sequence(withSkinTone: EmojiSkinTone): String {
    val modifier = withSkinTone.modifier
    return if (skinToneBase && modifier != null) applyingSkinTone(modifier, seq) else seq
}

public fun applyingSkinTone(modifier: Int, seq: String): String {
    if (seq.isEmpty()) return seq
    val codePoints = seq.codePoints().toArray()
    if (codePoints.isEmpty()) return seq
    val builder = StringBuilder()
    builder.appendCodePoint(codePoints[0])
    builder.appendCodePoint(modifier)
    for (index in 1 until codePoints.size) {
        builder.appendCodePoint(codePoints[index])
    }
    return builder.toString()
}
