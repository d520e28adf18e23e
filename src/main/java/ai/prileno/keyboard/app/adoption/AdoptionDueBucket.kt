/*
 * Names five due-time buckets; this file attaches no behavior to them.
 */
package ai.prileno.keyboard.app.adoption

enum class AdoptionDueBucket {
    None,
    Ready,
    UnderMinute,
    UnderHour,
    Later,
}
