/*
 * Holds the one current worker installation in a volatile field so that WorkManager workers, which
 * are built without dependencies, can reach a driver. Install, uninstall and reset all synchronize
 * on this object. Run reads the field without locking and borrows the driver through the
 * installation.
 */
package ai.prileno.keyboard.app.adoption

import android.content.Context

object AdoptionDrainWorkerRuntime {
    @Volatile
    private var installation: AdoptionDrainWorkerInstallation? = null

    @Synchronized
    fun install(
        provider: (Context) -> AdoptionDrainWorkerDriver,
    ): AdoptionDrainWorkerInstallation =
        AdoptionDrainWorkerInstallation(provider).also { installation = it }

    /**
     * Invokes the provider directly, without the borrow counting that run uses, so retireAndAwait
     * does not wait for drivers obtained here.
     */
    fun resolve(context: Context): AdoptionDrainWorkerDriver? =
        installation?.provider?.invoke(context)

    fun run(
        context: Context,
        token: AdoptionDrainWorkToken,
    ): AdoptionDrainWorkerDecision? {
        // Returns null when nothing is installed, which the worker maps to Result.retry(). A
        // retired installation yields null from withDriver as well.
        val current = installation ?: return null
        return current.withDriver(context) { driver -> driver.run(token) }
    }

    @Synchronized
    fun uninstall(expected: AdoptionDrainWorkerInstallation) {
        if (installation === expected) installation = null
        expected.retire()
    }

    /**
     * The object monitor stays held while waiting, so install and uninstall calls block until this
     * returns. The expected installation is retired even when it is no longer the current one.
     */
    @Synchronized
    fun uninstallAndAwait(
        expected: AdoptionDrainWorkerInstallation,
        timeoutMs: Long,
    ): Boolean {
        require(timeoutMs >= 0L)
        if (installation === expected) installation = null
        return expected.retireAndAwait(timeoutMs)
    }

    @Synchronized
    internal fun resetForTests() {
        installation?.retire()
        installation = null
    }
}
