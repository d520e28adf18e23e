/*
 * Keeps one process-wide installation and sends driver runs through its borrow count. install
 * replaces the current installation without retiring the old one. The uninstall methods clear the
 * field only if it still holds the expected installation, but they retire that installation either
 * way.
 */
package ai.prileno.keyboard.app.adoption

import android.content.Context
import androidx.annotation.VisibleForTesting

object AdoptionRetentionWorkerRuntime {
    @Volatile
    private var installation: AdoptionRetentionWorkerInstallation? = null

    @Synchronized
    fun install(
        provider: (Context) -> AdoptionRetentionWorkerDriver,
    ): AdoptionRetentionWorkerInstallation =
        AdoptionRetentionWorkerInstallation(provider).also { installation = it }

    /**
     * Calls the provider directly and skips the borrow count, so retireAndAwait never waits on a
     * driver obtained here.
     */
    fun resolve(context: Context): AdoptionRetentionWorkerDriver? =
        installation?.provider?.invoke(context)

    fun run(
        context: Context,
        token: AdoptionRetentionWorkToken,
    ): AdoptionRetentionWorkerDecision? {
        // The volatile field is read once, so a concurrent uninstall cannot null it between the
        // check and the use.
        val activeInstallation = installation ?: return null
        return activeInstallation.withDriver(context) { driver -> driver.run(token) }
    }

    @Synchronized
    fun uninstall(expected: AdoptionRetentionWorkerInstallation) {
        if (installation === expected) {
            installation = null
        }
        expected.retire()
    }

    @Synchronized
    fun uninstallAndAwait(
        expected: AdoptionRetentionWorkerInstallation,
        timeoutMs: Long,
    ): Boolean {
        require(timeoutMs >= 0L)
        if (installation === expected) {
            installation = null
        }
        // The wait happens while this object's monitor is held, so install and uninstall block
        // until it returns.
        return expected.retireAndAwait(timeoutMs)
    }

    @Synchronized
    @VisibleForTesting
    internal fun resetForTests() {
        installation?.retire()
        installation = null
    }
}
