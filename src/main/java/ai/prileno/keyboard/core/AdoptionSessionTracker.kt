package ai.prileno.keyboard.core

/**
 * Counts graphemes under the Adoption V2 normalization rules, not raw chars.
 */
fun normalizedGraphemeCount(value: String): Int =
    AdoptionV2TextNormalization.graphemeCount(value)
