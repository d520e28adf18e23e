/*
 * Wraps a Dialog's dismissal as a no-argument callback.
 */
package ai.prileno.keyboard.app

import android.app.Dialog

internal class DismissDialogAction(
    private val dialog: Dialog,
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
    }
}
