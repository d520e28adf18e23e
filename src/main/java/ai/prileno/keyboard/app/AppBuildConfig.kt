/*
 * Fixes the backend environment and the distribution channel. Because backendEnvironmentLocked is
 * true, resolveBackendEnvironment ignores the stored value and returns defaultBackendEnvironment.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.BackendEnvironment

object AppBuildConfig {
  /**
   * Both environments parse the same literal and differ only in their fallback.
   */
  val defaultBackendEnvironment: BackendEnvironment =
    BackendEnvironment.fromRaw(
      "Prod",
      BackendEnvironment.Dev,
    )

  val appUpdateBackendEnvironment: BackendEnvironment =
    BackendEnvironment.fromRaw(
      "Prod",
      BackendEnvironment.Prod,
    )

  val backendEnvironmentLocked: Boolean = true

  fun resolveBackendEnvironment(storedRaw: String?): BackendEnvironment =
    if (backendEnvironmentLocked) {
      defaultBackendEnvironment
    } else {
      BackendEnvironment.fromRaw(storedRaw, defaultBackendEnvironment)
    }

  val distributionChannel: String = exactDistributionChannel(
    "direct",
  )

  fun exactDistributionChannel(raw: String): String = raw
}
