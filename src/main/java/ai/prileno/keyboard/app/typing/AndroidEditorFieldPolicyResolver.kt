package ai.prileno.keyboard.app.typing

/** Resolves an editor field policy from Android input type and IME options. */
object AndroidEditorFieldPolicyResolver {
    /**
     * Both arguments may be null; EditorFieldPolicy.resolveAndroid decides how missing values are
     * treated.
     */
    fun resolve(inputType: Int?, imeOptions: Int?): EditorFieldPolicy =
        EditorFieldPolicy.resolveAndroid(inputType, imeOptions)
}
