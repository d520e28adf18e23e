/*
 * Three keyboard layout pages (letters, digits and symbols), carrying no data.
 */
package ai.prileno.keyboard.app

enum class KeyboardPage { Alphabet, Numbers, Symbols }
