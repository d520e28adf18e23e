/*
 * Three kinds of preedit piece: untouched code, code shown as pinyin, or converted text.
 */
package ai.prileno.keyboard.rime

sealed interface PinyinPreeditSegment {
    data class Raw(val code: String) : PinyinPreeditSegment
    data class Spelled(val pinyin: String, val code: String) : PinyinPreeditSegment
    data class Converted(val text: String) : PinyinPreeditSegment
}
