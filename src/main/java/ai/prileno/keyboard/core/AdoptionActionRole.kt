/*
 * Enumerates adoption action roles, each paired with the lowercase snake_case string used as its
 * wire value.
 */
package ai.prileno.keyboard.core

enum class AdoptionActionRole(val wireValue: String) {
    DirectReturn("direct_return"),
    HelpReplySend("help_reply_send"),
    OpeningSend("opening_send"),
    SplitInsert("split_insert"),
    SplitReturn("split_return"),
    SplitRollback("split_rollback"),
}
