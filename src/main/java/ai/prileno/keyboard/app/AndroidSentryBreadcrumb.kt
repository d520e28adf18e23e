/*
 * Fixed lifecycle and runtime breadcrumb kinds, each converted into an info-level Sentry
 * breadcrumb built only from the enum's constant strings.
 */
package ai.prileno.keyboard.app

import io.sentry.Breadcrumb
import io.sentry.SentryLevel

internal enum class AndroidSentryBreadcrumb(
  val category: String,
  val action: String,
) {
  APPLICATION_STARTED("app.lifecycle", "started"),
  MAIN_ACTIVITY_CREATED("app.lifecycle", "main_activity_created"),
  IME_SERVICE_CREATED("ime.lifecycle", "service_created"),
  IME_INPUT_VIEW_CREATED("ime.lifecycle", "input_view_created"),
  IME_INPUT_STARTED("ime.lifecycle", "input_started"),
  RIME_RUNTIME_PREPARE_STARTED("rime.runtime", "prepare_started"),
  RIME_RUNTIME_PREPARE_SUCCEEDED("rime.runtime", "prepare_succeeded"),
  RIME_RUNTIME_INACTIVE("rime.runtime", "inactive"),
  RIME_RUNTIME_PREPARE_FAILED("rime.runtime", "prepare_failed"),
  TYPING_HOST_WRITE_NO_CONNECTION("typing.host", "write_no_connection"),
  TYPING_HOST_WRITE_REJECTED("typing.host", "write_rejected"),
  TYPING_EXTERNAL_RESET("typing.host", "external_reset"),
  LOW_MEMORY("device.memory", "low_memory"),
  ;

  /**
   * Category comes from the constant and message from action, so no runtime data reaches the
   * breadcrumb; type, origin and level are the same for every entry.
   */
  fun toBreadcrumb(): Breadcrumb =
    Breadcrumb().apply {
      type = "default"
      this.category = this@AndroidSentryBreadcrumb.category
      message = action
      origin = "app.manual.safe"
      level = SentryLevel.INFO
    }
}
