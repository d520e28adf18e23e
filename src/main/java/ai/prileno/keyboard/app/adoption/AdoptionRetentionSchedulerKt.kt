/*
 * Rejects an identifier that is blank, longer than 200 characters or contains control characters.
 */
@file:JvmName("AdoptionRetentionSchedulerKt")

package ai.prileno.keyboard.app.adoption

internal fun requireRetentionIdentifier(name: String, value: String) {
    require(value.isNotBlank()) { "$name must not be blank" }
    require(value.length <= 200) { "$name is too long" }
    require(value.none(Char::isISOControl)) { "$name contains control characters" }
}
