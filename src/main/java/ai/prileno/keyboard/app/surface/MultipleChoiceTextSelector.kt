/*
 * Function object that returns the second string of a pair as a CharSequence.
 */
package ai.prileno.keyboard.app.surface

object MultipleChoiceTextSelector : (Pair<String, String>) -> CharSequence {

    override fun invoke(pair: Pair<String, String>): CharSequence = pair.second
}
