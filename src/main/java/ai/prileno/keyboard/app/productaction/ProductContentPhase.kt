/*
 * Content moves only from Preview to Final, never back.
 */
package ai.prileno.keyboard.app.productaction

enum class ProductContentPhase {
    Preview,
    Final,
}
