/*
 * Holds the key names for one private SharedPreferences file and offers small typed helpers over
 * it. Most keys are public constants, while those marked @VisibleForTesting are internal. The
 * theme and backend-environment readers treat a value of the wrong stored type as absent, and the
 * theme writer stores FollowSystem by removing its key.
 */
package ai.prileno.keyboard.app

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.VisibleForTesting

object AppPrefs {
  /**
   * This is the file name passed to getSharedPreferences; changing it would leave all earlier
   * values behind in the old file.
   */
  private const val NAME = "agent_keyboard_android"

  /**
   * Onboarding keys. The HELP_REPLY group records an attempt id, timestamps, result text, template
   * id and source.
   */
  const val KEY_ONBOARDING_COMPLETED = "onboarding_completed"
  const val KEY_ONBOARDING_FORCE_FIRST_STEP = "onboarding_force_first_step"
  const val KEY_ONBOARDING_OPENED_SETTINGS = "onboarding_opened_settings"
  const val KEY_ONBOARDING_TEMPLATE_PICKER_SELECTED_IDS = "onboarding_template_picker_selected_ids"
  const val KEY_ONBOARDING_TEMPLATE_PICKER_COMPLETED = "onboarding_template_picker_completed"
  const val KEY_ONBOARDING_HELP_REPLY_ATTEMPT_ID = "onboarding_help_reply_attempt_id"
  const val KEY_ONBOARDING_HELP_REPLY_COPIED_AT = "onboarding_help_reply_copied_at"
  const val KEY_ONBOARDING_HELP_REPLY_RESULT_TEXT = "onboarding_help_reply_result_text"
  const val KEY_ONBOARDING_HELP_REPLY_TEMPLATE_ID = "onboarding_help_reply_template_id"
  const val KEY_ONBOARDING_HELP_REPLY_SOURCE = "onboarding_help_reply_source"
  const val KEY_ONBOARDING_HELP_REPLY_PASTED_AT = "onboarding_help_reply_pasted_at"
  const val KEY_ONBOARDING_HELP_REPLY_COMPLETED_AT = "onboarding_help_reply_completed_at"
  const val KEY_ONBOARDING_LAUNCH_HELP_REPLY = "onboarding_launch_help_reply"
  const val KEY_ONBOARDING_LAUNCH_HELP_REPLY_REQUESTED_AT = "onboarding_launch_help_reply_requested_at"

  /**
   * Keys for the opening picker: a pending request, a return request and a stored result, each
   * tied to a request id and an owner.
   */
  const val KEY_OPENING_PICKER_OWNER = "opening_picker_owner"
  const val KEY_OPENING_PICKER_REQUEST_ID = "opening_picker_request_id"
  const val KEY_OPENING_PICKER_BASE_REVISION = "opening_picker_base_revision"
  const val KEY_OPENING_PICKER_REMAINING_COUNT = "opening_picker_remaining_count"
  const val KEY_OPENING_PICKER_RETURN_REQUEST_ID = "opening_picker_return_request_id"
  const val KEY_OPENING_PICKER_RETURN_OWNER = "opening_picker_return_owner"
  const val KEY_OPENING_PICKER_RETURN_REQUESTED_AT = "opening_picker_return_requested_at"
  const val KEY_OPENING_PICKER_RESULT_REQUEST_ID = "opening_picker_result_request_id"
  const val KEY_OPENING_PICKER_RESULT_OWNER = "opening_picker_result_owner"
  const val KEY_OPENING_PICKER_RESULT_URIS = "opening_picker_result_uris"
  const val KEY_OPENING_PICKER_RESULT_BASE_REVISION = "opening_picker_result_base_revision"
  const val KEY_OPENING_PICKER_RESULT_REMAINING_COUNT = "opening_picker_result_remaining_count"
  const val KEY_OPENING_PHOTO_PERMISSION_REQUESTED = "opening_photo_permission_requested"
  const val KEY_OPENING_CANDIDATE_SNAPSHOT = "opening_candidate_snapshot"
  const val KEY_OPENING_IMAGE_SELECTION = "opening_image_selection"

  @VisibleForTesting
  internal const val KEY_BACKEND_ENVIRONMENT = "backend_environment"
  @VisibleForTesting
  internal const val KEY_INSTALL_ID = "install_id"
  @VisibleForTesting
  internal const val KEY_USER_ID = "user_id"
  @VisibleForTesting
  internal const val KEY_AUTH_SESSION_SCOPE_ID = "auth_session_scope_id"
  @VisibleForTesting
  internal const val KEY_USER_PHONE_E164 = "user_phone_e164"
  @VisibleForTesting
  internal const val KEY_ACCOUNT_LABEL = "account_label"
  @VisibleForTesting
  internal const val KEY_USER_DISPLAY_IDENTITY = "user_display_identity"
  /**
   * The token keys are public, unlike the identity keys around them.
   */
  const val KEY_ACCESS_TOKEN = "access_token"
  const val KEY_REFRESH_TOKEN = "refresh_token"
  const val KEY_ACCESS_EXPIRES_AT = "access_expires_at"
  const val KEY_REFRESH_EXPIRES_AT = "refresh_expires_at"
  const val KEY_TOKEN_TYPE = "token_type"
  @VisibleForTesting
  internal const val KEY_MEMBERSHIP_LIFECYCLE = "membership_lifecycle"
  /**
   * Several keys carry a version suffix such as _v1, _v2 or _v3 in the stored name itself, so a
   * new suffix makes a different key that does not read older values.
   */
  @VisibleForTesting
  internal const val KEY_MEMBERSHIP_SNAPSHOT_V2 = "membership_snapshot_v2"
  @VisibleForTesting
  internal const val KEY_MEMBERSHIP_PUBLICATION_REVISION = "membership_publication_revision"
  @VisibleForTesting
  internal const val KEY_MEMBERSHIP_PAYMENT_RECONCILIATION_V1 =
    "membership_payment_reconciliation_v1"

  @VisibleForTesting
  internal const val KEY_EFFECTIVE_SUBSCRIPTION_STATUS = "effective_subscription_status"
  @VisibleForTesting
  internal const val KEY_CREDIT_UNITS = "credit_units"
  @VisibleForTesting
  internal const val KEY_BILLING_SYNC_STATUS = "billing_sync_status"

  @VisibleForTesting
  internal const val KEY_HELP_REPLY_IMAGE_SELECTION = "help_reply_image_selection_v1"
  const val KEY_INTERNAL_HELP_REPLY_OVERRIDE_ENABLED = "internal_help_reply_override_enabled_v1"
  const val KEY_INTERNAL_HELP_REPLY_OVERRIDE_DOCUMENT = "internal_help_reply_override_document_v1"
  const val KEY_HELP_REPLY_TEMPLATE_SNAPSHOT_PREFIX = "help_reply_template_snapshot_v3"
  const val KEY_THEME_PREFERENCE = "appearance_theme"
  const val KEY_PUNCTUATION_MODE = "punctuation_mode"
  const val KEY_PINYIN_KEYBOARD_LAYOUT = "pinyin_keyboard_layout"
  const val KEY_PINYIN_INPUT_PREFERENCES = "keyboard.pinyinInputPreferences"
  const val KEY_T9_PINYIN_HOST_DISPLAY = "t9_pinyin_host_display"
  const val KEY_EMOJI_RECENTS = "emoji_recents"
  const val KEY_EMOJI_SKIN_TONE = "emoji_skin_tone"

  const val DEFAULT_PUNCTUATION_MODE = "replace_chinese_sentence_punctuation_with_space"

  /**
   * MODE_PRIVATE restricts the file to this app's user id, and repeated calls with the same name
   * return the same SharedPreferences instance.
   */
  fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

  /**
   * getString throws ClassCastException when the key holds a non-string value; that case, like a
   * missing key, passes null to fromStorageValue.
   */
  fun themePreference(preferences: SharedPreferences): AndroidThemePreference =
    AndroidThemePreference.fromStorageValue(
      try {
        preferences.getString(KEY_THEME_PREFERENCE, null)
      } catch (_: ClassCastException) {
        null
      },
    )

  fun setThemePreference(
    preferences: SharedPreferences,
    preference: AndroidThemePreference,
  ) {
    val editor = preferences.edit()
    // FollowSystem is stored as a missing key, which reads back as null in themePreference.
    if (preference == AndroidThemePreference.FollowSystem) {
      editor.remove(KEY_THEME_PREFERENCE)
    } else {
      editor.putString(KEY_THEME_PREFERENCE, preference.storageValue)
    }
    // apply updates memory at once and writes to disk asynchronously, without reporting failure.
    editor.apply()
  }

  /**
   * Returns null both when the key is unset and when a non-string value is stored under it.
   */
  internal fun backendEnvironmentRawOrNull(preferences: SharedPreferences): String? =
    try { preferences.getString(KEY_BACKEND_ENVIRONMENT, null) } catch (_: ClassCastException) { null }
}
