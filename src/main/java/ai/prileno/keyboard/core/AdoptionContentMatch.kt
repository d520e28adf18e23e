/*
 * Defines four content-match outcomes, each carrying the lowercase string sent on the wire.
 */
package ai.prileno.keyboard.core

enum class AdoptionContentMatch(
    val wireValue: String,
) {
    Exact("exact"),
    EditedRetained("edited_retained"),
    Replaced("replaced"),
    Unobservable("unobservable"),
}
