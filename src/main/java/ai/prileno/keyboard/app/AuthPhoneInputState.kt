package ai.prileno.keyboard.app

/**
 * Holds the phone value entered in the sign-in form.
 */
internal class AuthPhoneInputState {
    private var retainedPhone = ""

    fun updateFromField(value: String) {
        retainedPhone = value
    }

    /**
     * This is the only reset; entering the code step leaves the value untouched.
     */
    fun changePhone() {
        retainedPhone = ""
    }

    fun displayValue(): String = retainedPhone

    fun enterCodeStep() {
        // Entering code mode keeps the retained phone value.
    }
}
