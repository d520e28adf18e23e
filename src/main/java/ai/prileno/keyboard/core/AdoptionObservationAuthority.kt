/*
 * Observation authority levels, each with the string sent on the wire.
 */
package ai.prileno.keyboard.core

enum class AdoptionObservationAuthority(val wireValue: String) {
    FullEditor("android_full_editor"),
    FullSegment("locally_constructed_full_segment"),
    Windowed("windowed"),
    Unavailable("unavailable")
}
